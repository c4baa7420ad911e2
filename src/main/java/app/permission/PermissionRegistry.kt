/*
 * Keeps one process-wide set of read permission keys, one per data type, and maps keys back to
 * types; isGranted asks the health permission manager about a single key.
 */
package app.permission

import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType
import renbefen.HealthDataType

/**
 * The read permissions of the process, one per registered type.
 */
object PermissionRegistry {
    /**
     * A LinkedHashSet drops a type registered twice and keeps registration order for
     * registeredTypes.
     */
    private val keys: MutableSet<PermissionKey> = LinkedHashSet()

    /** The live set; callers may clear it. */
    fun permissions(): MutableSet<PermissionKey> = keys

    fun register(types: List<HealthDataType>) {
        types.forEach { keys.add(keyOf(it)) }
    }

    fun unregister(dataType: String) {
        keys.removeAll { it.dataType == dataType }
    }

    /**
     * Keys for which typeFor gives null are left out.
     */
    fun registeredTypes(): List<HealthDataType> = keys.mapNotNull { typeFor(it) }

    fun typeFor(key: PermissionKey): HealthDataType? = HealthDataType.fromString(key.dataType)

    fun isGranted(type: HealthDataType, pm: HealthPermissionManager): Boolean {
        val key = keyOf(type)
        return pm.isPermissionAcquired(setOf(key))[key] == true
    }

    private fun keyOf(type: HealthDataType) = PermissionKey(type.packageName, PermissionType.READ)
}
