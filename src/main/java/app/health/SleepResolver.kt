/*
 * Reads Samsung Health sleep records within a 24-hour window starting at truncateToDay(date) and
 * turns them into connector entries. Both read methods use buildReadRequest and then follow the
 * same pattern: create the resolver, await the read, iterate the records, and close the result in
 * a finally block. readSleepDaily summarises only the first record, while readSleepEpochs emits
 * one epoch entry per record. Exceptions from the request or from iteration are logged instead of
 * propagated.
 */
package app.health

import app.date.truncateToDay
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Reads the sleep sessions of one day from Samsung Health.
 */
class SleepResolver(
    @JvmField val accessToken: String,
    @JvmField val healthDataStore: HealthDataStore,
    @JvmField val date: Date
) : ResolverBase() {
    /**
     * Only the first record is used, which under the descending sort is the session with the
     * latest start. Duration uses integer minutes: 22:30 to 06:45 is 29,700,000 ms / 60,000 = 495,
     * and 90 seconds truncates to 1. All three entries are dated at the session end. The method
     * returns null when there is no record or any step fails.
     */
    fun readSleepDaily(): List<DailyEntry>? {
        val request = buildReadRequest()
        val resolver = HealthDataResolver(healthDataStore, null)

        try {
            val result: HealthDataResolver.ReadResult = resolver.read(request).await()
            try {
                result.iterator().run {
                    if (hasNext()) {
                        with(next()) {
                            val sleepStartTime = Date(this.getLong("start_time"))
                            val sleepEndTime = Date(this.getLong("end_time"))
                            val sleepDuration =
                                ((sleepEndTime.time - sleepStartTime.time) / TimeUnit.MINUTES.toMillis(1L)).toDouble()

                            return listOf(
                                DailyEntry.create(accessToken, sleepEndTime, Environment.SAMSUNG_HEALTH, Daily.code2001, sleepDuration.toLong()),
                                DailyEntry.create(accessToken, sleepEndTime, Environment.SAMSUNG_HEALTH, Daily.code2100, sleepStartTime),
                                DailyEntry.create(accessToken, sleepEndTime, Environment.SAMSUNG_HEALTH, Daily.code2101, sleepEndTime)
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(this::class.java.simpleName, "read::result failed::${e.message}", e)
            } finally {
                // Runs even after the return inside the iterator block, so the result is closed
                // before the list reaches the caller.
                result.close()
            }
        } catch (e: Exception) {
            Logger.error(this::class.java.simpleName, "readRequest::request failed::${e.message}", e)
        }

        return null
    }

    fun buildReadRequest(): HealthDataResolver.ReadRequest {
        // The end bound is exactly 86,400,000 ms after the computed day start.
        val startTime = truncateToDay(date).time
        val endTime = TimeUnit.DAYS.toMillis(1L) + startTime
        Logger.info(this::class.java.simpleName, "readRequest::start:${Date(startTime)} end: ${Date(endTime)}")

        // Only start_time and end_time are requested, so nothing else can be read from the
        // records. The descending sort is what makes readSleepDaily pick the latest-starting
        // session.
        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.sleep")
            .setProperties(arrayOf("start_time", "end_time"))
            .setTimeAfter(startTime)
            .setTimeBefore(endTime)
            .setSort("start_time", HealthDataResolver.SortOrder.DESC)
            .build()
    }

    /**
     * Records arrive in descending start order. Entries added before an iteration failure are
     * still returned, and a failed request yields an empty list rather than null.
     */
    fun readSleepEpochs(): List<DataEntry> {
        val dataEntries = mutableListOf<DataEntry>()
        val request = buildReadRequest()
        val resolver = HealthDataResolver(healthDataStore, null)

        try {
            val result: HealthDataResolver.ReadResult = resolver.read(request).await()
            try {
                result.iterator().run {
                    while (hasNext()) {
                        with(next()) {
                            val startTime = Date(this.getLong("start_time"))
                            val endTime = Date(this.getLong("end_time"))

                            dataEntries.add(
                                DataEntry.build(
                                    accessToken,
                                    startTime,
                                    endTime,
                                    Environment.SAMSUNG_HEALTH,
                                    Epoch.code1112,
                                    true
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(this::class.java.simpleName, "read::result failed::${e.message}", e)
            } finally {
                result.close()
            }
        } catch (e: Exception) {
            Logger.error(this::class.java.simpleName, "readRequest::request failed::${e.message}", e)
        }

        return dataEntries
    }
}
