package app.health.work

import android.os.Looper
import androidx.work.ListenableWorker.Result
import app.date.subtractMinutes
import app.date.truncateToDay
import app.health.SHealthResolver
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.logger.TAG
import datasync.HealthDataSync
import renbefen.HealthDataType
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import java.util.Date

/**
 * A class which aggregates, reads and resolves intraday and daily samsung health data,
 * handled by [resolver] by [type].
 * [networkHandler] is used to upload the handled data.
 */
class SHealthDataResolver(
    private val type: HealthDataType,
    private val resolver: SHealthResolver,
    private val networkHandler: HealthDataSync
) {

    companion object
    /**
     * Prepares a looper for the current thread if it does not have one yet.
     */
    private fun prepareLooper() = Looper.myLooper() ?: Looper.prepare()

    /**
     * Resolves both types of data - daily and intra day/epoch data.
     *
     * The daily data is resolved first, the intra-day data last.
     */
    suspend fun resolveData(): Result {
        // Looper.prepare throws if the thread already has a looper, so prepareLooper calls it only
        // when myLooper() is null.
        prepareLooper()
        // Daily aggregation runs first, but its Result is dropped. Only the epoch read's Result is
        // returned.
        aggregateRecent()
        return readData()
    }

    /**
     * Reads daily data for [type].
     */
    suspend fun aggregateRecent(): Result {
        prepareLooper()

        // The window stops five minutes short of now; at 10:00 it ends at 09:55.
        val endDate = subtractMinutes(Date(), 5)
        val lastUploadTime = networkHandler.getLastUploadTime(type, HealthDataSync.QueryType.AGGREGATE)

        // Load data from the start of the day of lastUploadTime up to five minutes before now
        return aggregateSuspending(truncateToDay(lastUploadTime), endDate, type)
    }

    /**
     * Reads epoch/intraday data for [type], from the start of the day of the last upload
     * up to five minutes before now.
     */
    suspend fun readData(): Result {
        prepareLooper()

        /**
         * [HealthDataType.STEP_DAILY_TREND] is handled during daily aggregation,
         * so there is nothing to read here.
         * */
        if (type == HealthDataType.STEP_DAILY_TREND) {
            // Returns before any read, so no epoch upload happens for this type.
            Logger.verbose("EPOCH-STEP_DAILY_TREND", "This value is treated during daily aggregation tasks.")
            return Result.success()
        }

        val endDate = subtractMinutes(Date(), 5)
        val startOfDay = truncateToDay(networkHandler.getLastUploadTime(type, HealthDataSync.QueryType.READ))
        return readSuspending(startOfDay, endDate, type)
    }

    /**
     * Reads epoch data via [SHealthResolver.readEpochData], uploads it and waits
     * until the callback has completed.
     * @return a successful [Result]
     */
    private suspend fun readSuspending(
        start: Date,
        end: Date,
        type: HealthDataType
    ): Result {
        // The Job turns the callback-based read into a suspension point. It completes only inside
        // the callback.
        val job = Job()

        resolver.readEpochData(type, start, end) { data ->
            Logger.debug(TAG, "readResult::for::${type.name}::$start::$end::${data.size}")

            networkHandler.uploadEpoch(type, data)

            // Completion comes after uploadEpoch returns, so resolveData does not finish before
            // the upload call.
            job.complete()
            return@readEpochData
        }

        // If the callback never fires, this waits until the coroutine is cancelled.
        joinAll(job)
        return Result.success()
    }

    /**
     * Reads daily data via [SHealthResolver.readDailyData], uploads it and waits
     * until the callback has completed.
     * @return a successful [Result]
     */
    private suspend fun aggregateSuspending(
        start: Date,
        end: Date,
        type: HealthDataType
    ): Result {
        val job = Job()

        resolver.readDailyData(type, start, end) { data ->
            Logger.debug(TAG, "readResult::for::${type.name}::$start::$end::${data.size}")

            networkHandler.uploadDaily(type, data, HealthDataSync.QueryType.AGGREGATE)

            // Completing after uploadDaily makes aggregateRecent wait for the upload call too.
            job.complete()

            return@readDailyData
        }

        joinAll(job)
        return Result.success()
    }
}
