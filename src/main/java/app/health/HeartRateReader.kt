/*
 * Reads heart rate data from Samsung Health for the calendar day of date in two forms:
 * readDailyAverage asks for an AVG aggregate grouped by day and turns it into one DailyEntry with
 * Daily.code3000, while readHeartRate reads every sample and maps each to a one-minute DataEntry
 * with Epoch.code3000. Each read builds its own request, runs it on a new HealthDataResolver over
 * healthDataStore and blocks on await. Errors are logged at warn or info level and swallowed, so
 * callers see null or a possibly partial list instead of an exception.
 */
package app.health

import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.Epoch
import app.date.CipherUtils
import app.date.addMinute
import app.date.truncateToDay
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

class HeartRateReader(
    val accessToken: String,
    val healthDataStore: HealthDataStore,
    val date: Date
) : ResolverBase() {

    companion object

    fun readDailyAverage(): DailyEntry? {
        val request = buildAggregateRequest()
        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            // use is inline, so the return inside let leaves readDailyAverage directly and still
            // closes the aggregate result.
            resolver.aggregate(request).await().use { result ->
                try {
                    // Only the first aggregated day is used.
                    val iterator = result.iterator()
                    if (iterator.hasNext()) {
                        val data = iterator.next()
                        // The aggregated average is rounded to a whole bpm; for example 72.4
                        // becomes 72 and 72.5 becomes 73.
                        val average = data.getDouble("average").roundToLong()
                        val dayTimeString = data.getString("day_time")

                        // day_time is parsed as yyyy-MM-dd; if parseDate yields null the code
                        // falls through to return null, just as when no group exists.
                        CipherUtils.parseDate(dayTimeString, "yyyy-MM-dd")?.let {
                            return DailyEntry.create(
                                code = accessToken,
                                date = it,
                                environment = Environment.SAMSUNG_HEALTH,
                                dataType = Daily.code3000,
                                value = average
                            )
                        }
                    }
                } catch (e: Exception) {
                    Logger.warn(javaClass.simpleName, "aggregateRequest::result failed::" + e.message)
                }
            }
        } catch (e: Exception) {
            Logger.warn(javaClass.simpleName, "aggregateRequest::request failed" + e.message)
        }
        // Reached on an empty result, an unparsable day_time or any caught exception.
        return null
    }

    fun buildAggregateRequest(): HealthDataResolver.AggregateRequest {
        val start: Long = truncateToDay(date).time
        val end: Long = start + TimeUnit.DAYS.toMillis(1)

        Logger.verbose(javaClass.simpleName, "aggregateRequest::start:${Date(start)} end: ${Date(end)}")

        return HealthDataResolver.AggregateRequest.Builder()
            .setDataType("com.samsung.health.heart_rate")
            .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.AVG, "heart_rate", "average")
            .setTimeGroup(HealthDataResolver.AggregateRequest.TimeGroupUnit.DAILY, 1, "start_time", "time_offset", "day_time")
            .setLocalTimeRange("start_time", "time_offset", start, end)
            .setSort("day_time", HealthDataResolver.SortOrder.DESC)
            .build()
    }


    // Reads every heart rate sample of the day.
    fun buildReadRequest(): HealthDataResolver.ReadRequest {
        val start: Long = truncateToDay(date).time
        val end: Long = start + TimeUnit.DAYS.toMillis(1)

        Logger.debug(javaClass.simpleName, "readRequest::start:${Date(start)} end: ${Date(end)}")

        // Unlike the aggregate request, this one bounds samples with setTimeAfter and
        // setTimeBefore on raw time values and does not use time_offset.
        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.heart_rate")
            .setProperties(arrayOf("heart_rate", "start_time", "end_time"))
            .setTimeAfter(start)
            .setTimeBefore(end)
            .build()
    }

    fun readHeartRate(): List<DataEntry> {
        val dataUploadList: MutableList<DataEntry> = mutableListOf()

        val request = buildReadRequest()
        val resolver = HealthDataResolver(healthDataStore, null)

        try {
            resolver.read(request).await().use { readResult ->
                try {
                    for (data in readResult) {
                        val start = data.getLong("start_time")

                        // Samples without a valid start time are skipped.
                        if (start > 0) {
                            // Each sample is rounded to a whole bpm and given a span from its
                            // start to addMinute of that start.
                            val bpm = data.getDouble("heart_rate").roundToLong()
                            val startDate = Date(start)

                            dataUploadList.add(
                                DataEntry.build(
                                    code = accessToken,
                                    startDate = startDate,
                                    endDate = addMinute(startDate),
                                    environment = Environment.SAMSUNG_HEALTH,
                                    dataType = Epoch.code3000,
                                    value = bpm
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Rows added before a failure remain in the returned list.
                    Logger.info(javaClass.simpleName, "read::result failed::" + e.message)
                }
            }
        } catch (e: Exception) {
            Logger.warn(javaClass.simpleName, "readRequest::request failed::" + e.message)
        }

        return dataUploadList
    }
}
