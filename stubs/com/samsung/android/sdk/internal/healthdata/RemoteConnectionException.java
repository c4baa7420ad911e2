// Stand-in for the Samsung Health SDK (a device service): thrown when the health data service
// cannot be reached.
package com.samsung.android.sdk.internal.healthdata;

public class RemoteConnectionException extends RuntimeException {
    public RemoteConnectionException(String message) {
        super(message);
    }
}
