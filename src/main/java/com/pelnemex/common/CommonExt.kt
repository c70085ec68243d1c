@file:JvmName("CommonExt")

package com.pelnemex.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import com.pelnemex.common.logger.Logger

fun Boolean?.isTrue(): Boolean = this == true

/** The value, or defaultValue when it is null. */
fun isTrue(value: Boolean?, defaultValue: Boolean = false): Boolean = value ?: defaultValue

fun dp2px(dp: Int): Int = dp2px(dp.toFloat())

fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

fun px2dp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density + 0.5f).toInt()

fun getScreenHeight(): Int = Resources.getSystem().displayMetrics.heightPixels

/** Starts the activity (in a new task from a context that is no activity); a failure is only logged. */
fun Context.safeStartActivity(intent: Intent) {
    try {
        if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    } catch (e: Exception) {
        Logger.e(e, "start activity failed: $intent")
    }
}
