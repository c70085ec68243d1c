package login

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import accountevent.AccountEvents
import com.dratalor.commondata.bean.BaseUserInfo
import userinfo.UserInfoLoader

/**
 * Hands the account events to whoever listens (MainActivity, the login screens), on the main
 * thread, each one in the order it was posted.
 */
class ActivityResultHelper {
    companion object Launcher {
        private val handler = Handler(Looper.getMainLooper())
        private val observers = mutableListOf<Pair<LifecycleOwner?, Observer<AccountEvents>>>()

        @JvmStatic
        fun post(event: AccountEvents) {
            handler.post {
                observers.removeAll { it.first?.lifecycle?.currentState == Lifecycle.State.DESTROYED }
                for ((owner, observer) in observers.toList()) {
                    if (owner?.lifecycle?.currentState != Lifecycle.State.DESTROYED) observer.onChanged(event)
                }
            }
        }

        /** A login went through: the user's VIP is loaded first, since the listeners read it on this event. */
        @JvmStatic
        fun onLoginSuccess(event: AccountEvents.PrimaryUnbindEvent) {
            val user: BaseUserInfo = event.userInfo
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread { UserInfoLoader.loadVip(user, event.loginMethod); post(event) }.start()
            } else {
                UserInfoLoader.loadVip(user, event.loginMethod)
                post(event)
            }
        }

        @JvmStatic
        fun observe(owner: LifecycleOwner, observer: Observer<AccountEvents>) {
            handler.post {
                val entry = owner to observer
                observers.add(entry)
                // a fragment's state goes back to INITIALIZED once it is destroyed: drop it on the event
                owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) observers.remove(entry)
                })
            }
        }

        @JvmStatic
        fun observe(observer: Observer<AccountEvents>) {
            handler.post { observers.add(null to observer) }
        }
    }
}
