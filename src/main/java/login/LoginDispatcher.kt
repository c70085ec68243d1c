/*
 * Forwards an Activity result to each of the QQ, Google, Facebook and Twitter managers whose
 * logining flag is set, then clears that flag. Each manager filters by request code itself, so one
 * result may reach several managers. Once a manager's flag is cleared, later results for it are
 * dropped.
 */
package login

import android.content.Intent

object LoginDispatcher {
    /**
     * onActivityResult回调后才是真正授权回调时机
     */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        QqLoginManager.let {
            if (it.logining) {
                it.setOnActivityResult(requestCode, resultCode, data)
                it.logining = false
            }
        }
        GoogleLoginManager.let {
            if (it.logining) {
                it.setOnActivityResult(requestCode, resultCode, data)
                it.logining = false
            }
        }
        FacebookLoginManager.let {
            if (it.logining) {
                it.setOnActivityResult(requestCode, resultCode, data)
                it.logining = false
            }
        }
        TwitterLoginManager.let {
            if (it.logining) {
                it.setOnActivityResult(requestCode, resultCode, data)
                it.logining = false
            }
        }
    }
}
