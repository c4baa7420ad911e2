@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package flow

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

/**
 * A flow collector which runs the [subscriptionBlock] in [onSubscription] and then passes
 * the call on to a nested [SubscribedFlowCollector], if the delegate is one.
 */
class SubscribedFlowCollector<T>(
    private val delegate: FlowCollector<T>,
    private val subscriptionBlock: suspend FlowCollector<in T>.() -> Unit
) : FlowCollector<T> {

    suspend fun onSubscription() {
        // SafeCollector checks that the subscription block emits only from this coroutine's
        // context, then forwards values to delegate.
        val collector = SafeCollector(delegate, coroutineContext)
        try {
            collector.subscriptionBlock()
        } finally {
            collector.releaseIntercepted()
        }
        // Nested subscription blocks run only after this one finishes, so the outermost block runs
        // first.
        if (delegate is SubscribedFlowCollector<*>) {
            delegate.onSubscription()
        }
    }

    override suspend fun emit(value: T) = delegate.emit(value)
}
