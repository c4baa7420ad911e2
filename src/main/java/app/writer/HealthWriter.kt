package app.writer

import android.content.Context
import androidx.work.Operation
import app.health.work.SHealthWorkScheduler
import app.upload.DataSourceSyncTask
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.core.Environment
import com.samsung.android.sdk.healthdata.HealthDataStore
import datasync.HealthDataSync
import renbefen.HealthDataType

/**
 * Starts and stops the Samsung Health sync: one periodic work per granted type, and the data
 * source registered with the server. Whether it is enabled is kept on the device, so that a
 * writer built at the next start sees it.
 */
class HealthWriter(
    private val context: Context,
    private val store: HealthDataStore,
    private val sync: HealthDataSync
) {
    private var types: List<HealthDataType> = emptyList()

    private val enabledKey: String get() = "PREF_SHEALTH_WRITER_ENABLED_" + sync.networkClient.getDataSource().getName()

    fun isEnabled(): Boolean = AuthPreferences.getBoolean(enabledKey, false)

    fun write(types: List<HealthDataType>) {
        this.types = types
        val scheduler = SHealthWorkScheduler(context)
        types.forEach { scheduler.ensureScheduled(it.packageName) }
        AuthPreferences.putBoolean(enabledKey, true)
        DataSourceSyncTask(sync.networkClient, false).execute()
    }

    fun stop() {
        SHealthWorkScheduler(context).cancelRecurringWork()
        AuthPreferences.putBoolean(enabledKey, false)
        DataSourceSyncTask(sync.networkClient, true).execute()
    }

    /** Syncs the written types once now, when [source] is this writer's; null otherwise. */
    fun fetch(source: Environment): List<Operation>? =
        if (source == sync.networkClient.getDataSource()) {
            types.map { SHealthWorkScheduler(context).enqueueOneTimeSync(it.packageName) }
        } else {
            null
        }

    companion object {
        private var instance: HealthWriter? = null

        /** The writer of the process: the one held, or [writer] when none is held yet. */
        @Synchronized
        fun getInstance(writer: HealthWriter): HealthWriter = instance ?: writer.also { instance = it }
    }
}
