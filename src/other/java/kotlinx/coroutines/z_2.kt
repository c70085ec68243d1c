package kotlinx.coroutines

import kotlinx.coroutines.internal.LockFreeLinkedListNode

/**
 * List node that is also a callback taking an optional [Throwable].
 */
abstract class z_2 : LockFreeLinkedListNode(), hd.l_2<Throwable?, kotlin.v_2> {
    /**
     * The cause may be null, matching the nullable Throwable input.
     */
    abstract fun Q(cause: Throwable?)
}
