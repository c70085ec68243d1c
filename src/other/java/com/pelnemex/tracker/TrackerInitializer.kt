/*
 * Builds the Tracker during androidx.startup, after CommonInitializer has run. If the application
 * context is an Application, the tracker is attached and initialised. Otherwise the error is
 * logged, and the singleton is returned without attaching or initialising it.
 */
package com.pelnemex.tracker

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import com.pelnemex.common.CommonInitializer
import com.pelnemex.common.logger.Logger
import tracking.Tracker

class TrackerInitializer : Initializer<Tracker> {

    override fun create(context: Context): Tracker {
        val app = context.applicationContext
        return if (app is Application) {
            Tracker.getInstance().attachApplication(app).init()
        } else {
            Logger.e("TrackerInitializer create error: context as Application error!!")
            Tracker.getInstance()
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return mutableListOf<Class<out Initializer<*>>>(
            CommonInitializer::class.java
        )
    }

}
