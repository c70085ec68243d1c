/*
 * A single shared callback object whose invocation does nothing at all.
 */
package com.dratalor.accountui.ui.activity

internal object AccountCenterThirdUnbindFailCallback : () -> Unit {
    override fun invoke() {
    }
}
