package com.garlerex.connector.sdk.util

import com.garlerex.connector.sdk.auth.AuthPreferences
import java.util.Date

/**
 * Scheduling state kept on the device: when a work was last replaced and the version it was
 * scheduled by. Nothing stored gives Date(0) and null.
 */
object SyncStateStore {
    fun getLastSyncTime(key: String): Date = Date(AuthPreferences.get(key, 0L))

    fun setLastSyncTime(key: String, date: Date) = AuthPreferences.put(key, date.time)

    fun getVersion(key: String): String? = AuthPreferences.get(key, "").ifEmpty { null }

    fun setVersion(key: String, version: String) = AuthPreferences.put(key, version)
}
