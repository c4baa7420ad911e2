package com.garlerex.connector.sdk.event;

/**
 * Events the connector publishes on its {@link EventBus}.
 */
public enum ConnectorEvent {
  SESSION_UPDATED
}
