/*
 * Reads one day of step data from a Samsung Health HealthDataStore for the Date given to the
 * constructor. It turns that data into DailyEntry or DataEntry values tagged with the access token
 * and Environment.SAMSUNG_HEALTH. aggregateDailySteps sums step_count rows over the day,
 * readDailyTrend reads the step_daily_trend row keyed by UTC midnight, and readEpochs returns one
 * entry per step_count row. Each method builds a request, waits on it with await, reads rows and
 * closes the result. No state changes between calls, so the methods can be called in any order.
 */
package app.health

import android.os.Handler
import android.os.Looper
import app.date.CipherUtils
import app.date.formatDate
import app.date.parseNumber
import app.date.truncateToDay
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.Epoch
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataEntry
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class StepDataReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ResolverBase() {

    /**
     * Bound to the main looper, but only readDailyTrend uses this field; aggregateDailySteps and
     * readEpochs each build a local resolver with a null handler.
     */
    private val resolver = HealthDataResolver(healthDataStore, Handler(Looper.getMainLooper()))

    fun aggregateDailySteps(): DailyEntry? {

        // The window starts at the day start returned by truncateToDay and spans 86,400,000 ms.
        // setLocalTimeRange applies it to start_time shifted by time_offset, so rows are matched
        // by their local time.
        val startOfDay = truncateToDay(date).time
        val endOfDay = startOfDay + TimeUnit.DAYS.toMillis(1)
        Logger.debug("StepsResolver", "aggregateRequest::start:${Date(startOfDay)} end: ${Date(endOfDay)}")

        // Sums count per day into a column also named count, labels each group in day_time and
        // sorts newest first, so the first row the loop sees is the latest day in the window.
        val request = HealthDataResolver.AggregateRequest.Builder()
            .setDataType("com.samsung.health.step_count")
            .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.SUM, "count", "count")
            .setTimeGroup(HealthDataResolver.AggregateRequest.TimeGroupUnit.DAILY, 1, "start_time", "time_offset", "day_time")
            .setLocalTimeRange("start_time", "time_offset", startOfDay, endOfDay)
            .setSort("day_time", HealthDataResolver.SortOrder.DESC)
            .build()

        val resolver = HealthDataResolver(healthDataStore, null)

        try {
            // If building or awaiting the request throws, the outer catch logs it and the method
            // returns null.
            val aggregatedResult = resolver.aggregate(request).await()
            try {

                // Only the first aggregated day is considered
                for (aggregatedData in aggregatedResult) {
                    val count: Int = aggregatedData.getInt("count")
                    val dayTime: String = aggregatedData.getString("day_time")
                    // A day_time that does not parse stops the loop, and the method falls through
                    // to return null.
                    val start = CipherUtils.parseDate(dayTime, "yyyy-MM-dd") ?: break

                    // Returning from inside the loop still runs the finally block, so the result
                    // is closed on this path too.
                    return DailyEntry.create(
                        accessToken,
                        start,
                        Environment.SAMSUNG_HEALTH,
                        Daily.code1000,
                        count.toLong()
                    )
                }

            } catch (e: Exception) {
                Logger.warn(StepDataReader::class.java.simpleName, "aggregateRequest::result failed::" + e.message)
            } finally {
                aggregatedResult.close()
            }
        } catch (e: Exception) {
            Logger.warn(StepDataReader::class.java.simpleName, "aggregateRequest::request failed::" + e.message)
        }

        return null
    }

    fun readDailyTrend(): DailyEntry? {

        // Midnight is taken in UTC, not local time. A date at 15:30 UTC becomes 00:00:00.000 of
        // the same UTC day, so dayTime is a whole multiple of 86,400,000 ms and can equal day_time
        // exactly.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            time = date
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val dayTime = cal.timeInMillis
        val dailyTrendDate = Date(dayTime) // 시작일 자정(UTC)

        Logger.info("Requesting StepDailyTrend on " + formatDate(truncateToDay(dailyTrendDate), "yyyy-MM-dd'T'HH:mm:ss'Z'"))

        val request = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.shealth.step_daily_trend")
            .setProperties(arrayOf("count", "binning_data"))
            .setFilter(
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.eq("day_time", dayTime),            // 자정 UTC
                    HealthDataResolver.Filter.eq("source_type", -2)               // 합산 소스
                )
            )
            .build()

        // Nothing in this method catches exceptions, so a failing read or await reaches the
        // caller.
        val result = resolver.read(request).await()

        // Only the first matching row is kept, and the result is closed even if firstOrNull
        // throws; no row means no entry.
        val day: HealthData? = try { result.firstOrNull() } finally { result.close() }
        if (day == null) {
            return null
        }
        val totalSteps = day.getInt("count")

        Logger.info("StepDailyTrend values on ${formatDate(dailyTrendDate, "yyyy-MM-dd'T'HH:mm:ss'Z'")} = [$totalSteps] steps")

        return DailyEntry.create(
            accessToken,
            dailyTrendDate,
            Environment.SAMSUNG_HEALTH,
            Daily.code1000,
            totalSteps.toLong()
        )
    }

    /**
     * Asks for the step_count rows in the same local-time day window that aggregateDailySteps
     * uses; readEpochs then reads only start_time, end_time and count from them.
     */
    private fun createReadRequest(): HealthDataResolver.ReadRequest {

        val startOfDay = truncateToDay(date).time
        val endOfDay = startOfDay + TimeUnit.DAYS.toMillis(1)
        Logger.verbose(StepDataReader::class.java.simpleName, "readRequest::start:${Date(startOfDay)} end: ${Date(endOfDay)}")

        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.step_count")
            .setProperties(arrayOf(
                "count",
                "calorie",
                "start_time",
                "time_offset",
                "end_time",
                "deviceuuid"
            )
            ).setLocalTimeRange(
                "start_time",
                "time_offset",
                startOfDay,
                endOfDay
            ).build()
    }

    fun readEpochs(): List<DataEntry> {
        val result = arrayListOf<DataEntry>()
        val request = createReadRequest()

        val resolver = HealthDataResolver(this.healthDataStore, null)
        try {
            // If this throws, the loop never runs and the empty list is returned.
            val readResult = resolver.read(request).await()

            try {
                for (readData in readResult) {
                    val startTime: Date = Date(readData.getLong("start_time"))
                    val endTime: Date = Date(readData.getLong("end_time"))
                    val stepCount: Double = parseNumber(readData.getDouble("count"))
                    // One entry per row, with that row's own start and end; if a later row throws,
                    // the entries already added are still returned.
                    result.add(
                        DataEntry.build(
                            accessToken,
                            startTime,
                            endTime,
                            Environment.SAMSUNG_HEALTH,
                            Epoch.code1000,
                            stepCount
                        )
                    )
                }
            } catch (e: Exception) {
                Logger.error(StepDataReader::class.java.simpleName, "read::result failed::" + e.message, e)
            } finally {
                readResult.close()
            }
        } catch (e: Exception) {
            Logger.exception(StepDataReader::class.java.simpleName, "readRequest::request failed::" + e.message, e)
        }

        return result
    }
}
