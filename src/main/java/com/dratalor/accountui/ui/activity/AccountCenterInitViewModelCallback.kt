/*
 * When invoked, shows the shared base toast message over the account center activity through
 * ToastUtil.showSafe.
 */
package com.dratalor.accountui.ui.activity

import base.StringRes
import com.pelnemex.common.util.ToastUtil

internal class AccountCenterInitViewModelCallback(
    private val activity: AccountCenterActivity
) : () -> Unit {
    override fun invoke() {
        ToastUtil.showSafe(activity, StringRes.toastMessage)
    }
}
