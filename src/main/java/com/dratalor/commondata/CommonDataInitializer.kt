/*
 * Runs at app startup through AndroidX App Startup. It sets up CommonDataManager with the
 * Application, starts the login, VIP and global data loads, and returns the shared manager.
 */
package com.dratalor.commondata

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import java.util.ArrayList

class CommonDataInitializer : Initializer<CommonDataManager> {
    override fun create(context: Context): CommonDataManager {
        // If the context is not an Application, nothing is set up, but the instance is still
        // returned.
        val app = context.applicationContext as? Application
        app?.let {
            CommonDataManager.getInstance()
                .init(it)
                .logInitDone()
            LoginDataManager.init()
            VipDataManager.init()
            GlobalDataManager.init()
        }
        return CommonDataManager.getInstance()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return ArrayList()
    }
}
