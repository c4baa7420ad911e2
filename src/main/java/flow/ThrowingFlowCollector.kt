package flow

import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow collector which throws [error] when any value is emitted.
 */
class ThrowingFlowCollector(@JvmField var error: Throwable) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Every emit fails with the current error, which can be swapped because it is a var.
        throw error
    }
}
