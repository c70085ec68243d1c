package com.pelnemex.plugin.asm.privacy

import android.content.ContentResolver
import android.provider.Settings
import java.lang.reflect.Method

/**
 * The runtime side of the privacy hook: the build routes reflective calls and secure-settings
 * reads through here. Each one is handed on as it was asked.
 */
object AsmPrivacyHookHelper {

    @JvmStatic
    fun invoke(method: Method, receiver: Any?, vararg args: Any?): Any? = method.invoke(receiver, *args)

    /** The same call with its arguments already in an array. */
    @JvmStatic
    @JvmName("invokeWithArray")
    fun invoke(method: Method, receiver: Any?, args: Array<Any?>): Any? = method.invoke(receiver, *args)

    @JvmStatic
    fun getSecureString(resolver: ContentResolver, name: String): String? = Settings.Secure.getString(resolver, name)
}
