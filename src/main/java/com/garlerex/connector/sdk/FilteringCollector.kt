/*
 * A value that is neither a ConnectorEvent nor null fails the cast before the comparison runs. A
 * null value compares unequal to SESSION_UPDATED and is dropped without error.
 */
package com.garlerex.connector.sdk

import com.garlerex.connector.sdk.event.ConnectorEvent
import kotlinx.coroutines.flow.FlowCollector

// Forwards only SESSION_UPDATED events to the downstream collector.
class FilteringCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            if ((value as ConnectorEvent?) == ConnectorEvent.SESSION_UPDATED) {
                downstream.emit(value)
            }
        }
    }
