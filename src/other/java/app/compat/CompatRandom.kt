package app.compat

import platform.PlatformBase
import app.random.ThreadLocalRandomSource
import kotlin.random.Random

/**
 * Random source provider that returns ThreadLocalRandomSource on API 24 and above (or when the
 * SDK level cannot be read), and falls back to the base implementation otherwise.
 */
open class CompatRandom : PlatformBase() {

    override fun defaultRandom(): Random {
        // 24 = Android N
        return if (isAtLeastSdkInt(24)) {
            ThreadLocalRandomSource()
        } else {
            super.defaultRandom()
        }
    }

    private fun isAtLeastSdkInt(target: Int): Boolean {
        val sdkInt = BuildVersion.sdkInt
        // A null (unreadable) SDK level counts as new enough, so ThreadLocalRandomSource is
        // chosen.
        return sdkInt == null || sdkInt >= target
    }

    private object BuildVersion {
        /**
         * Read by reflection and computed once on first access. Any failure, or a non-positive
         * value, yields null.
         */
        val sdkInt: Int? = runCatching {
            val versionClass = Class.forName("android.os.Build\$VERSION")
            val value = versionClass.getField("SDK_INT").get(null)
            (value as? Int)?.takeIf { it > 0 }
        }.getOrNull()
    }
}
