/*
 * Holds a login method and an account string, both null until a caller sets them.
 */
package account.viewmodel

import android.app.Application
import app.viewmodel.AppViewModel

class AccountInfoViewModel(app: Application) : AppViewModel(app) {

    var loginMethod: String? = null

    var account: String? = null

}
