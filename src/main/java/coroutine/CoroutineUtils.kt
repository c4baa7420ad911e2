package coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

/**
 * Creates a coroutine for [block] with [receiver] that is neither started nor intercepted.
 */
fun <R, T> createCoroutine(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> = block.createCoroutineUnintercepted(receiver, completion)

/**
 * Returns completion wrapped by the ContinuationInterceptor of its context, or completion itself
 * when the context has none.
 */
fun <T> interceptedContinuation(completion: Continuation<T>): Continuation<T> =
    completion.intercepted()
