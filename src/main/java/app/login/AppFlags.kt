package app.login

import android.content.Context
import android.content.res.Configuration
import app.startup.AppInitializer
import app.res.BoolRes

/**
 * 检查设备是否为平板且 isEggEnabled 未开启。
 * @param context 安卓上下文以访问资源配置
 * @return 如果设备是平板且 isEggEnabled 为 false 则返回 true
 */
fun isTabletUnlocked(context: Context): Boolean{
    // True only on tablets while the egg flag is off; both are read fresh on every call.
    return isTablet(context) && !AppInitializer.getInstance().isEggEnabled
}

/**
 * 检查设备是否为平板电脑。
 * @param context 安卓上下文以访问资源配置
 * @return 如果在资源中为平板电脑返回 true，否则返回 false
 */
fun isTablet(context: Context): Boolean {
    return context.getResources().getBoolean(BoolRes.tablet)
}

/**
 * 检查设备是否为横屏状态下的平板电脑。
 * @param context 安卓上下文以访问资源配置
 * @return 如果设备是平板且屏幕为横屏则返回 true
 */
fun isLandscapeTablet(context: Context): Boolean{
    // Orientation is read on each call, so the result follows rotation; the tablet flag comes from
    // resources.
    return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet(context)
}
