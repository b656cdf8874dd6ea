/*
 * Runs a suspend block at once on the calling thread, without dispatching, up to its first
 * suspension. startCoroutineUndispatched sends every outcome, value or throw, to a completion
 * continuation and returns nothing. startUndispatchedOrReturn runs the block with the
 * ScopeCoroutine itself as its continuation. It hands a result that is ready straight back to its
 * caller, or returns COROUTINE_SUSPENDED when the caller has to wait.
 */
@file:JvmName("StartUndispatched")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Starts undispatched coroutine.
 */
internal fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    // Debug probes may wrap the completion; the continuation returned here is the one passed to
    // the block and resumed below.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // Thread-context elements are installed only for the synchronous part of the call, and the
        // finally restores them even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension goes to the completion instead of to the caller.
        actualCompletion.resumeWithException(e)
        return
    }
    // COROUTINE_SUSPENDED means the block will resume the completion itself later, so resuming
    // here would complete it twice.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

/**
 * Starts undispatched coroutine with result.
 */
internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend (R) -> T): Any? {
    // The parent job is already attached: ScopeCoroutine does it when it is constructed.
    val result = try {
        // A suspend (R) -> T can be called as a two-argument function whose last argument is its
        // continuation. It returns COROUTINE_SUSPENDED or the finished value, without starting a
        // separate coroutine.
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        // A throw is turned into a completion state so it takes the same completing path as a
        // normal result.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // makeCompletingOnce folds the outcome into this coroutine's job state, so a value and a
    // CompletedExceptionally take the same path from here on.
    val state = makeCompletingOnce(result)
    // The block finished but children are still running, so the caller suspends until they
    // complete.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        throw recoverStackTrace(state.cause, uCont)
    }
    // unboxState takes off any wrapper the completed state carries, giving the plain T value.
    return state.unboxState()
}
