/*
 * Starts coroutines through their context's interceptor so that the first step is dispatched and
 * can be cancelled. Each entry point wraps its start in runSafely, which reports any start failure
 * to the completion and then rethrows it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * 创建一个协程，并经拦截器以可取消的方式启动
 */
public fun <T> (suspend () -> T).startCoroutineCancellable(completion: Continuation<T>) =
    runSafely(completion) {
        // The coroutine is created without an interceptor and then wrapped by the context's
        // interceptor, so resuming it with Unit runs the body on that dispatcher instead of in the
        // caller.
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    }

/**
 * 创建一个带接收者的协程，并经拦截器以可取消的方式启动
 */
public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) = runSafely(completion) {
    createCoroutineUnintercepted(receiver, completion)
        .intercepted()
        .resumeCancellableWith(Result.success(Unit), onCancellation)
}

/**
 * 经拦截器以可取消的方式恢复一个已创建的协程
 */
public fun Continuation<Unit>.startCoroutineWithUnit(completion: Continuation<*>) =
    runSafely(completion) {
        // The receiver is an already-created coroutine, so only interception and the cancellable
        // first resume happen here.
        intercepted().resumeCancellableWith(Result.success(Unit))
    }

/**
 * 启动失败时以该异常恢复 completion，并重新抛出该异常
 */
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // fail to start
        completion.resumeWithException(e)
        // Rethrowing after failing the completion means that both the caller and the completion
        // see the same start failure.
        throw e
    }
}
