/*
 * Builds Resources for a chosen Locale from a copied Configuration. It keeps one process-wide
 * simplified Chinese instance in a volatile field guarded by double-checked locking.
 */
package app.login

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * 提供指定语言环境的资源，并缓存简体中文资源。
 */
object LocalizedResources {
    @Volatile
    private var cachedResources: Resources? = null

    /**
     * 获取简体中文资源（双重检查加锁的惰性初始化）。
     *
     * @param context 用于创建资源的上下文
     * @return 简体中文资源
     */
    fun getSimplifiedChineseResources(context: Context): Resources {
        // The first caller's context decides the cached value and later contexts are ignored. A
        // failed creation caches that context's own resources.
        if (cachedResources == null) {
            synchronized(this) {
                if (cachedResources == null) {
                    cachedResources = createLocalizedResources(context, Locale.SIMPLIFIED_CHINESE)
                }
            }
        }
        return cachedResources!!
    }

    /**
     * 按指定语言环境创建资源，失败时返回上下文原有的资源。
     *
     * @param context 上下文
     * @param desiredLocale 目标语言环境
     * @return 本地化资源
     */
    fun createLocalizedResources(context: Context, desiredLocale: Locale): Resources {
        try {
            // Copying keeps the context's own configuration unchanged when the locale is set.
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(desiredLocale)
            return context.createConfigurationContext(configuration).resources
        } catch (e: Exception) {
            return context.resources
        }
    }
}
