/*
 * Starts coroutines directly on the calling thread without dispatching. There are variants with or
 * without a receiver, and with or without switching to the completion's thread context. Each start
 * variant turns a thrown exception into resumeWithException and an immediate return value into
 * resume, while COROUTINE_SUSPENDED leaves it to the coroutine to resume the completion later.
 * runInProducer and its timeout variant instead drive a ScopeCoroutine and return either a value
 * the caller can return directly or COROUTINE_SUSPENDED, and they throw a failed state's cause.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * 构造一个协程并在当前线程中直接启动（不经过调度），启动期间使用 completion 的线程上下文
 */
internal fun <T> startCoroutineUndispatched(
    block: suspend () -> T,
    completion: Continuation<T>
) {
    // The continuation returned by probeCoroutineCreated, not the raw completion, is the one
    // started and resumed below, so debug probes can track this coroutine.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The completion's thread context is installed only for the synchronous part that runs
        // before the first suspension, and the finally block restores the old value even when the
        // body throws.
        val oldValue = updateThreadContext(context, null)
        try {
            block.startCoroutineUninterceptedOrReturn(actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // An exception thrown before the first suspension fails the completion, and the return
        // stops the code below from resuming it a second time.
        actualCompletion.resumeWithException(e)
        return
    }
    // Any value other than COROUTINE_SUSPENDED means that the body finished without suspending, so
    // its result is delivered here. After a suspension, the coroutine resumes the completion
    // itself.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

/**
 * 构造一个带接收者的协程并在当前线程中直接启动（不经过调度），启动期间使用 completion 的线程上下文
 */
internal fun <R, T> startCoroutineUndispatchedWithReceiver(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

/**
 * 与 startCoroutineUndispatched 相同，但不切换线程上下文
 */
internal fun <T> startCoroutineNoContext(
    block: suspend () -> T,
    completion: Continuation<T>,
) {
    // No thread context is updated or restored, so the body's first segment runs in whatever
    // context the calling thread already has.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        block.startCoroutineUninterceptedOrReturn(actualCompletion)
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

/**
 * 与 startCoroutineUndispatchedWithReceiver 相同，但不切换线程上下文
 */
internal fun <R, T> startCoroutineNoContextWithReceiver(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
    } catch (e: Throwable) {
        actualCompletion.resumeWithException(e)
        return
    }
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

/**
 * 在作用域协程中直接启动 block，返回其结果或 COROUTINE_SUSPENDED
 */
internal fun <T, R> runInProducer(
    producer: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // Unlike the start functions, a thrown exception becomes a CompletedExceptionally result, so
    // it passes through makeCompletingOnce like any other outcome.
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, producer)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) {
        // 被挂起
        COROUTINE_SUSPENDED
    } else {
        // makeCompletingOnce tries to complete the producer with the result.
        // COMPLETING_WAITING_CHILDREN means that children are still running, so the caller sees a
        // suspension and the producer finishes later.
        val state = producer.makeCompletingOnce(result)
        if (state === COMPLETING_WAITING_CHILDREN) {
            // 仍在等待子协程完成
            COROUTINE_SUSPENDED
        } else {
            // If the final state is exceptional, its cause is thrown. Otherwise unboxState unwraps
            // the stored value.
            if (state is CompletedExceptionally) {
                throw state.cause
            } else {
                state.unboxState()
            }
        }
    }
}

/**
 * 与 runInProducer 相同，但不抛出由该作用域协程自身触发的超时异常
 */
internal fun <T, R> runInProducerCatchingTimeout(
    producer: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, producer)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    return if (result === COROUTINE_SUSPENDED) {
        // 被挂起
        COROUTINE_SUSPENDED
    } else {
        val state = producer.makeCompletingOnce(result)
        if (state === COMPLETING_WAITING_CHILDREN) {
            // 仍在等待子协程完成
            COROUTINE_SUSPENDED
        } else {
            if (state is CompletedExceptionally) {
                val ex = state.cause
                // Only a TimeoutCancellationException raised by this same producer is absorbed.
                // Any other cause, including a timeout from a different coroutine, is rethrown.
                if (!(ex is TimeoutCancellationException && ex.coroutine === producer)) {
                    throw ex
                }
                // When the producer's own timeout fired, the block's outcome decides what happens.
                // For example, if the state holds that timeout but the block returned 5, then 5 is
                // returned; if the block threw, its cause is rethrown instead.
                if (result is CompletedExceptionally) {
                    throw result.cause
                }
                result
            } else {
                state.unboxState()
            }
        }
    }
}
