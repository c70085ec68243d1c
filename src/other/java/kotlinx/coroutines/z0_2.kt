package kotlinx.coroutines

import java.util.concurrent.locks.LockSupport

internal abstract class z0_2 : x0_2() {
    /**
     * Unparks the thread hosting this event loop
     * (in particular, it does not notify the current thread).
     */
    protected fun L() {
        // Read once, so the identity check and the unpark call use the same thread.
        val thread = J()
        if (Thread.currentThread() !== thread) {
            c_2.a()
            LockSupport.unpark(thread)
        }
    }

    /** The thread where this event loop is hosted. */
    protected abstract fun J(): Thread

    protected open fun K(timeMillis: Long, continuation: y0_2.c_2) {
        k0_2.g.V(timeMillis, continuation)
    }
}
