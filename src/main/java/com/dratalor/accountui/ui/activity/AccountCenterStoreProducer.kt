/*
 * Returns the given activity's own view-model store on each call, so view models live in that
 * activity's scope.
 */
package com.dratalor.accountui.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class AccountCenterStoreProducer(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    public override operator fun invoke(): ViewModelStore = activity.viewModelStore
}
