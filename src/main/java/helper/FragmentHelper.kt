package helper

import androidx.fragment.app.FragmentManager
import com.dratalor.account.main.R
import com.dratalor.accountui.ui.fragment.PwdCNFragment
import com.dratalor.accountui.ui.fragment.PwdFragment
import com.dratalor.accountui.ui.fragment.PwdLessCnFragment

/** Shows the login screen's form in its container: phone + code or password (mainland), email + password (overseas). */
class FragmentHelper(private val fragmentManager: FragmentManager) {
    fun showLoginFragment(isCn: Boolean, isPwd: Boolean) {
        val fragment = when {
            !isCn -> PwdFragment.create()
            isPwd -> PwdCNFragment.newInstance()
            else -> PwdLessCnFragment.newInstance()
        }
        fragmentManager.beginTransaction().replace(R.id.fl_container, fragment).commitAllowingStateLoss()
    }
}
