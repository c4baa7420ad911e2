/*
 * Wraps an upstream event flow. Each collection passes the collector through FilteringCollector,
 * so downstream receives only the events that pass that filter.
 */
package com.garlerex.connector.sdk

import com.garlerex.connector.sdk.event.ConnectorEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredFlow(private val upstream: Flow<ConnectorEvent>) : Flow<ConnectorEvent> {
    override suspend fun collect(collector: FlowCollector<ConnectorEvent>) {
        upstream.collect(FilteringCollector(collector))
    }
}
