package helper

import android.app.Activity

object ActivityAnimUtils {
    /** Closes the activity, sliding it out. */
    fun finishActivity(activity: Activity) {
        activity.finish()
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right)
    }
}
