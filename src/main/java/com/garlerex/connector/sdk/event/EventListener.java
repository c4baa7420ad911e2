/*
 * Callback interface whose single method onEvent receives a ConnectorEvent.
 */
package com.garlerex.connector.sdk.event;

public interface EventListener {

  void onEvent(ConnectorEvent data);
}
