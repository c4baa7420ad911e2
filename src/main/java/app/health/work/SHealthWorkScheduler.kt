package app.health.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.logger.TAG
import com.garlerex.connector.sdk.util.SyncStateStore
import com.garlerex.connector.shealth.service.SHealthSyncWork
import renbefen.HealthDataType
import app.date.subtractMinutes
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * A class used to handle work creation and scheduling of the Samsung Health sync.
 */
class SHealthWorkScheduler(
    private val context: Context
) {
    /**
     * Every request built here runs only while a network connection is available.
     */
    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    private val syncManagerTag: String get() = "${SHealthSyncWork.TAG}SHealthSyncDataManager"
    /**
     * Each data type gets its own unique work name, this prefix plus the type value. The same
     * string is used as the periodic work's tag.
     */
    private val uniqueWorkName: String get() = "datenspende$syncManagerTag"

    /**
     * Function which checks whether the work for [dataType] should be replaced and
     * replaces it, in case it should.
     *
     * The work is replaced when it has not been replaced within the last 61 minutes
     * or when the SDK version has changed; otherwise the existing work is kept.
     */
    fun ensureScheduled(dataType: String) {
        when {
            // Branches are checked in order. When the last replacement is older than 61 minutes,
            // the version check is skipped and waits for a later call.
            SyncStateStore.getLastSyncTime("$syncManagerTag$dataType")
                .before(subtractMinutes(Date(), 61)) -> {
                Logger.debug(
                    SHealthWorkScheduler.TAG,
                    "Has not been called in the last 2h for $dataType, REPLACE Recurring Work."
                )
                replaceWork(dataType)
            }

            SyncStateStore.getVersion(syncManagerTag) != "4.9.6" -> {
                Logger.debug(SHealthWorkScheduler.TAG, "SDK Version upgrade, REPLACE WorkSchedule.")
                // The version is stored before replacing, so the next call falls through to KEEP.
                SyncStateStore.setVersion(syncManagerTag, "4.9.6")
                replaceWork(dataType)
            }

            else -> {
                // KEEP leaves an existing periodic work and its timing untouched and enqueues only
                // when none exists.
                WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                    /* uniqueWorkName = */
                    uniqueWorkName + dataType,
                    /* existingPeriodicWorkPolicy = */
                    ExistingPeriodicWorkPolicy.KEEP,
                    /* periodicWork = */
                    buildPeriodicRequest(dataType)
                )
            }
        }
    }

    /**
     * Creates a periodic work which runs every 60 minutes and uses [constraints].
     * The work is passed its [HealthDataType.packageName] as a [Data] object, via a key
     * called `SHealthDataTypeKey`.
     */
    private fun buildPeriodicRequest(dataType: String): PeriodicWorkRequest {

        // This is the same key enqueueOneTimeSync uses, so both kinds of work receive the type the
        // same way.
        val inputData = Data.Builder().putString(SHealthSyncWork.SHealthDataTypeKey, dataType).build()

        return PeriodicWorkRequest.Builder(
            /* workerClass = */
            SHealthSyncWork::class.java,
            /* repeatInterval = */60,
            /* repeatIntervalTimeUnit = */
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .addTag(uniqueWorkName + dataType)
            .setInputData(inputData)
            .build()
    }

    /**
     * Call this method when intending to stop all recurring works and pending one-time syncs, to
     * prevent any data sync from occurring.
     */
    fun cancelRecurringWork(): Operation {
        Logger.debug(SHealthWorkScheduler.TAG, "Stop SamsungHealth sync")
        try {
            // Every HealthDataType value is covered, because work names are built from it.packageName.
            HealthDataType.values().forEach {
                val workManager = WorkManager.getInstance(context.applicationContext)
                workManager.cancelAllWorkByTag(uniqueWorkName + it.packageName)
                // The tag and the unique name are the same string, so both cancel paths target the
                // same work.
                workManager.cancelUniqueWork(uniqueWorkName + it.packageName)
                // A pending one-time sync of the type is cancelled too.
                workManager.cancelUniqueWork("${SHealthSyncWork.TAG}${it.packageName}_now")
            }

        } catch (error: Throwable) {
            // A failure is logged rather than rethrown, so the final tag-based cancel still runs
            // and its Operation is returned.
            Logger.exception(SHealthWorkScheduler.TAG, "Error cancelling recurring jobs", error)
        }
        return WorkManager.getInstance(context).cancelAllWorkByTag(SHealthWorkScheduler.TAG)
    }

    /**
     * Called when scheduling a one-time sync operation for [dataTypeValue],
     * replacing a pending one for the same data type.
     */
    fun enqueueOneTimeSync(dataTypeValue: String): Operation {
        // The "_now" suffix keeps one-time work names apart from the periodic ones.
        val workName = "${SHealthSyncWork.TAG}${dataTypeValue}_now"
        Logger.debug(SHealthWorkScheduler.TAG, "Start a SHealth one-time Sync ${this::class.java.simpleName}:$dataTypeValue")

        val workRequest = OneTimeWorkRequest.Builder(SHealthSyncWork::class.java)
            .setConstraints(constraints)
            .addTag(workName)
            .setInputData(
                /* inputData = */
                Data.Builder().putString(SHealthSyncWork.SHealthDataTypeKey, dataTypeValue).build()
            )
            .build()
        // REPLACE cancels any pending or running one-time sync for this type before enqueuing the
        // new one.
        return WorkManager.getInstance(context).enqueueUniqueWork(
            /* uniqueWorkName = */
            workName,
            /* existingWorkPolicy = */
            ExistingWorkPolicy.REPLACE,
            /* work = */
            workRequest
        )
    }

    /**
     * Call this method to replace the recurring work.
     */
    private fun replaceWork(dataType: String) {
        // REPLACE discards the existing periodic work and restarts its 60-minute schedule.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            /* uniqueWorkName = */
            uniqueWorkName + dataType,
            /* existingPeriodicWorkPolicy = */
            ExistingPeriodicWorkPolicy.REPLACE,
            /* periodicWork = */
            buildPeriodicRequest(dataType)
        )

        // Remember when the work was replaced, so that [ensureScheduled] keeps it
        // instead of replacing it again right away.
        SyncStateStore.setLastSyncTime("$syncManagerTag$dataType", Date())
    }

    companion object
}
