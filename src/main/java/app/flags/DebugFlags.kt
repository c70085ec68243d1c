package app.flags

import androidx.annotation.RestrictTo

/**
 * Runtime utility object holding the switch that turns debugging on.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object DebugFlags {

    /**
     * Stays false until enable() is called; nothing here switches it back off.
     */
    private var enabled: Boolean = false
    private val className: String = DebugFlags::class.java.canonicalName

    /**
     * Turns on debugging.
     */
    fun enable() {
        enabled = true
    }

}
