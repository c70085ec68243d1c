package statusbar

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.core.view.WindowCompat

/** Status bar look of an activity's window. */
object StatusBarUtil {

    @JvmStatic
    fun setFitsSystem(activity: Activity, fitSystemWindows: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, fitSystemWindows)
    }

    @JvmStatic
    fun setTranslucent(activity: Activity) {
        activity.window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /** Dark icons on a light bar when dark is true; false when the window cannot do it. */
    @JvmStatic
    fun setDarkMode(activity: Activity, dark: Boolean): Boolean {
        val window = activity.window ?: return false
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = dark
        return true
    }

    @JvmStatic
    fun setLightStatusBar(activity: Activity, light: Boolean) {
        setDarkMode(activity, light)
    }

    /** The status bar's height in pixels, 0 where the system names none. */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun setColor(activity: Activity, color: Int) {
        activity.window.statusBarColor = color
    }
}
