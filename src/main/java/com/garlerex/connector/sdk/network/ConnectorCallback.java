/*
 * Abstract base class with no members beyond a no-argument constructor.
 */
package com.garlerex.connector.sdk.network;

public abstract class ConnectorCallback {
    public ConnectorCallback() {
    }
}
