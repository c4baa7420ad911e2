// Stand-in for the Samsung Health SDK (a device service). The device's health records and the
// user's permission answers live here, process-wide (the app builds new store objects). The host
// (a test or the example) fills them through the static entry: putRecord, grant, setAvailable, clear.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HealthDataStore {
    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    // Device state, shared by every store object.
    private static final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private static final Set<HealthPermissionManager.PermissionKey> answeredYes = new HashSet<>();
    private static final Set<HealthPermissionManager.PermissionKey> acquired = new HashSet<>();
    private static boolean available = true;

    private final ConnectionListener listener;
    private boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    /** Connects to the service and reports the outcome to the listener. */
    public void connectService(long timeout) {
        if (isAvailable()) {
            connected = true;
            listener.onConnected();
        } else {
            connected = false;
            listener.onConnectionFailed(new HealthConnectionErrorResult(1));
        }
    }

    /** Closing the connection on purpose is not a loss of the service, so no listener call. */
    public void disconnectService() {
        connected = false;
    }

    boolean isConnected() {
        return connected && isAvailable();
    }

    // --- host entry ---

    /** Adds one record of the given data type, e.g. "com.samsung.health.step_count". */
    public static synchronized void putRecord(String dataType, Map<String, Object> values) {
        records.computeIfAbsent(dataType, k -> new ArrayList<>()).add(new HashMap<>(values));
    }

    /** The user answers yes when the app asks for this permission. */
    public static synchronized void grant(String dataType, HealthPermissionManager.PermissionType type) {
        answeredYes.add(new HealthPermissionManager.PermissionKey(dataType, type));
    }

    /** Whether the health data service is installed and running. */
    public static synchronized void setAvailable(boolean value) {
        available = value;
    }

    /** Forgets every record and permission; the service is available again. */
    public static synchronized void clear() {
        records.clear();
        answeredYes.clear();
        acquired.clear();
        available = true;
    }

    // --- used by the resolver and the permission manager ---

    static synchronized boolean isAvailable() {
        return available;
    }

    static synchronized List<Map<String, Object>> recordsOf(String dataType) {
        List<Map<String, Object>> list = records.get(dataType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    static synchronized boolean answer(HealthPermissionManager.PermissionKey key) {
        boolean yes = answeredYes.contains(key);
        if (yes) {
            acquired.add(key);
        }
        return yes;
    }

    static synchronized boolean isAcquired(HealthPermissionManager.PermissionKey key) {
        return acquired.contains(key);
    }
}
