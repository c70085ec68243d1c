/*
 * Gives the device's Android release name, empty instead of null.
 */
package device

import android.os.Build

object OsInfo {
    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""
}
