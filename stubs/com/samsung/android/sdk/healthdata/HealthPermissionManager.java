// Stand-in for the Samsung Health SDK (a device service): asks the user for permissions and tells
// which ones the app holds. The user's answers are the ones the host gave HealthDataStore.grant.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import com.samsung.android.sdk.internal.healthdata.RemoteConnectionException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {
    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        public String getDataType() {
            return dataType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PermissionKey)) return false;
            PermissionKey other = (PermissionKey) o;
            return Objects.equals(dataType, other.dataType) && permissionType == other.permissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, permissionType);
        }
    }

    public static class PermissionResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    /**
     * This stub ignores the store; availability and answers come from HealthDataStore's
     * process-wide static state.
     */
    public HealthPermissionManager(HealthDataStore store) {
    }

    /** Shows the permission request to the user; each asked key is answered yes or no. */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        // Unlike the Samsung Health SDK, no permission screen is shown; answers come at once from
        // the host's grants.
        checkService();
        Map<PermissionKey, Boolean> answers = new HashMap<>();
        for (PermissionKey key : keys) {
            answers.put(key, HealthDataStore.answer(key));
        }
        return new HealthResultHolder<>(new PermissionResult(answers));
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        checkService();
        Map<PermissionKey, Boolean> held = new HashMap<>();
        for (PermissionKey key : keys) {
            held.put(key, HealthDataStore.isAcquired(key));
        }
        return held;
    }

    private static void checkService() {
        if (!HealthDataStore.isAvailable()) {
            throw new RemoteConnectionException("health data service is not available");
        }
    }
}
