/*
 * Returns the activity's default view-model factory every time it is invoked, serving as a
 * deferred factory supplier.
 */
package com.dratalor.accountui.ui.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class AccountCenterFactoryProducer(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    public override operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
