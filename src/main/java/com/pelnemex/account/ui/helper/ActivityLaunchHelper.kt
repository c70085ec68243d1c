package com.pelnemex.account.ui.helper

import android.app.Activity
import android.content.Intent

object ActivityLaunchHelper {
    /** Starts the activity sliding in from the left. */
    @JvmStatic
    fun startActivityWithAnimation(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out)
    }
}
