/*
 * Hands each bind result, provider name and parameters as received, straight to the activity's
 * third-party bind request.
 */
package com.dratalor.accountui.ui.activity

internal class AccountCenterFacebookBindCallback(
    private val activity: AccountCenterActivity
) : (String, Map<String, String>) -> Unit {
    override fun invoke(provider: String, params: Map<String, String>) {
        activity.requestThirdBind(provider, params)
    }
}
