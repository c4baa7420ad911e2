/*
 * Reads one day of exercise data from the Samsung Health SDK and turns it into connector entries.
 * Both public reads first build a request whose window starts at the day start of the `date` given
 * to the constructor and lasts 24 hours, then block on the resolver and close the result when
 * done. `readDailyCalorie` sums calories across that day into at most one daily entry.
 * `readExerciseRecords` walks each exercise session and emits summary entries (distance, heart
 * rate, calories) followed by activity-type entries looked up in the `activityTypes` table.
 * Failures are logged and never thrown, so callers get null or a possibly partial list.
 */
package app.health

import app.date.CipherUtils
import app.date.parseNumber
import app.date.truncateToDay
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.Details
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataCategory
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.DataType
import com.garlerex.connector.sdk.model.data.Epoch
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The three constructor values fix every request for the instance's lifetime: `date` chooses the
 * day to query, `accessToken` is stamped on each entry produced, and `healthDataStore` backs a
 * fresh resolver on each read.
 */
internal class ExerciseReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ResolverBase() {
    /**
     * Runs the daily SUM aggregate and maps the first result group to one `DailyEntry` carrying
     * the summed calories. It returns null when there is no group, when `day_time` does not parse,
     * or when the request or the result handling throws.
     */
    fun readDailyCalorie(): DailyEntry? {
        val aggregateRequest = buildAggregateRequest()
        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            // `await()` blocks the calling thread until the SDK answers. A throw here skips the
            // inner block and is handled by the outer catch.
            val result: HealthDataResolver.AggregateResult = resolver.aggregate(aggregateRequest).await()

            try {
                val sequenceIterator = result.iterator()

                // The request spans a single day, so at most one daily group is expected. Because
                // groups are sorted by `day_time` descending, if more come back the latest day is
                // the one read.
                if (sequenceIterator.hasNext()) {
                    val data = sequenceIterator.next()

                    // "calorie" here is the alias given to the SUM output in
                    // `buildAggregateRequest`, not the raw per-session column.
                    val sumCalorie = data.getInt("calorie")
                    val dayTimeString: String = data.getString("day_time")
                    // A null parse result skips the return and falls through to null.
                    val dayTime = CipherUtils.parseDate(dayTimeString, "yyyy-MM-dd")
                    if (dayTime != null) {
                        return DailyEntry.create(
                            accessToken,
                            dayTime,
                            Environment.SAMSUNG_HEALTH,
                            Daily.code1011,
                            sumCalorie
                        )
                    }
                }
            } catch (e: Exception) {
                Logger.warn(
                    ExerciseReader::class.java.simpleName,
                    "aggregateRequest::result failed::${e.message}"
                )
            } finally {
                // Runs on both success and failure, including the early return above, so the
                // result is always released.
                result.close()
            }
        } catch (e: Exception) {
            Logger.warn(
                ExerciseReader::class.java.simpleName,
                "aggregateRequest::request failed${e.message}"
            )
        }
        return null
    }

    /**
     * Builds a SUM of "calorie" over exercise sessions, grouped by one local day using
     * `start_time` plus `time_offset`, and labels each group `day_time`. For a `date` of 14:30 on
     * some day, the range runs from that day's start to the next day's start.
     */
    private fun buildAggregateRequest(): HealthDataResolver.AggregateRequest {
        val startDateTime = truncateToDay(date).time
        // A fixed 86,400,000 ms is added, so on a day with a clock shift the window ends an hour
        // off the next calendar midnight.
        val endDateTime = startDateTime + TimeUnit.DAYS.toMillis(1)

        Logger.debug(
            ExerciseReader::class.java.simpleName,
            "aggregateRequest::start:${Date(startDateTime)} end: ${Date(endDateTime)}"
        )

        return HealthDataResolver.AggregateRequest.Builder()
            .setDataType("com.samsung.health.exercise")
            .addFunction(
                HealthDataResolver.AggregateRequest.AggregateFunction.SUM,
                "calorie",
                "calorie"
            )
            .setTimeGroup(
                HealthDataResolver.AggregateRequest.TimeGroupUnit.DAILY,
                1,
                "start_time",
                "time_offset",
                "day_time"
            )
            .setLocalTimeRange(
                "start_time",
                "time_offset",
                startDateTime,
                endDateTime
            )
            .setSort("day_time", HealthDataResolver.SortOrder.DESC)
            .build()
    }

    /**
     * Same one-day window as the aggregate, but it returns each session row with only the listed
     * columns. `readExerciseRecords` reads exactly these fields, so any column it adds must also
     * be added here.
     */
    private fun buildReadRequest(): HealthDataResolver.ReadRequest {
        val startDateTime = truncateToDay(date).time
        val endDateTime = startDateTime + TimeUnit.DAYS.toMillis(1)

        Logger.verbose(
            ExerciseReader::class.java.simpleName,
            "readRequest::start:${Date(startDateTime)} end: ${Date(endDateTime)}"
        )
        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.exercise")
            .setProperties(
                arrayOf(
                    "calorie",
                    "distance",
                    "mean_heart_rate",
                    "duration",
                    "start_time",
                    "time_offset",
                    "end_time",
                    "deviceuuid",
                    "exercise_type",
                    "exercise_custom_type",
                    "pkg_name",
                    "live_data",
                )
            )
            .setLocalTimeRange(
                "start_time",
                "time_offset",
                startDateTime,
                endDateTime
            )
            .build()
    }

    /**
     * Turns one session row into zero to three value entries over the session's time span. A value
     * is emitted only when it is positive, so a session with 0 distance and 0 heart rate yields at
     * most the calorie entry.
     */
    private fun buildSummaryRecords(
        startTime: Date,
        endTime:Date,
        data: HealthData,
        details: Details?
    ): Collection<DataEntry> = mutableListOf<DataEntry>().apply {
        // `getFloat` is widened to Double before the positive check. Mean heart rate passes
        // through `parseNumber` and is then converted with `toLong()`, dropping any fraction.
        val distance = data.getFloat("distance").toDouble()
        val meanHeartRate = parseNumber(data.getFloat("mean_heart_rate").toDouble()).toLong()
        val calorie = parseNumber(data.getDouble("calorie"))

        if (distance > 0.0) {
            add(DataEntry.build(accessToken, startTime, endTime, Environment.SAMSUNG_HEALTH, Epoch.code1001, distance, details))
        }

        if (meanHeartRate > 0) {
            add(DataEntry.build(accessToken, startTime, endTime, Environment.SAMSUNG_HEALTH, Epoch.code3000, meanHeartRate, details))
        }

        if (calorie > 0) {
            add(DataEntry.build(accessToken, startTime, endTime, Environment.SAMSUNG_HEALTH, Epoch.code1011, calorie, details))
        }
    }

    private data class ActivityType(
        val key: String,
        val samsungId: Int,
        val activityTypeDetail2: Int?,
        val activityTypeDetail1: Int?,
        val activityType: Int?,
        val dynamicType: Int
    )

    /**
     * Lookup table keyed by `samsungId`, read only by `buildActivityRecords`. The entry with id -1
     * is the fallback and must stay present. Ids can repeat, as 16008 does, and then the earlier
     * entry in list order wins. Null detail fields mean no entry is emitted for that level.
     */
    private val activityTypes = arrayListOf(
        ActivityType("Unknown (unable to detect activity)", -1, null, null, 104, 1114),
        ActivityType("Walking", 1001, 305, 205, 105, 1115),
        ActivityType("Running", 1002, 306, 206, 106, 1116),
        ActivityType("Aerobics", 12001, null, 212, 104, 1114),
        ActivityType("Badminton", 6003, 346, 211, 104, 1114),
        ActivityType("Baseball", 2001, null, 211, 104, 1114),
        ActivityType("Basketball", 4003, 343, 211, 104, 1114),
        ActivityType("Mountain biking", 13004, 307, 207, 107, 1117),
        ActivityType("Road biking", 11007, 307, 207, 107, 1117),
        ActivityType("Stationary biking", 15003, 307, 207, 107, 1117),
        ActivityType("Boxing", 7002, 350, 213, 104, 1114),
        ActivityType("Circuit training", 10007, null, 212, 104, 1114),
        ActivityType("Cricket", 2003, null, 211, 106, 1116),
        ActivityType("Dancing", 8002, 327, 216, 104, 1114),
        ActivityType("Football (American)", 4006, 349, 211, 106, 1116),
        ActivityType("Football (Soccer)", 4004, 340, 211, 106, 1116),
        ActivityType("Golf", 3001, 348, 211, 105, 1115),
        ActivityType("Handball", 4005, 341, 211, 104, 1114),
        ActivityType("Hiking", 13001, 324, 205, 105, 1115),
        ActivityType("Hockey", 4001, null, 211, 105, 1115),
        ActivityType("Horseback riding", 11005, 329, 216, 107, 1117),
        ActivityType("Jumping rope", 10001, null, 212, 104, 1114),
        ActivityType("Kayaking", 14007, null, 214, 104, 1114),
        ActivityType("Mixed martial arts", 7003, null, 213, 104, 1114),
        ActivityType("Pilates", 9001, null, 212, 104, 1114),
        ActivityType("Racquetball", 6005, null, 211, 104, 1114),
        ActivityType("Rock climbing", 13002, null, 216, 105, 1115),
        ActivityType("Rugby", 4002, null, 211, 104, 1114),
        ActivityType("Inline skating (rollerblading)", 64, 328, 216, 104, 1114),
        ActivityType("Skiing", 16008, 330, 215, 107, 1117),
        ActivityType("Back-country skiing", 16009, 333, 215, 107, 1117),
        ActivityType("Cross-country skiing", 16001, 333, 215, 107, 1117),
        ActivityType("Downhill skiing", 16008, 330, 215, 107, 1117),
        ActivityType("Kite skiing", 16007, 330, 215, 107, 1117),
        ActivityType("Roller skiing", 11009, 330, 215, 107, 1117),
        ActivityType("Squash", 6001, null, 211, 104, 1114),
        ActivityType("Swimming", 14001, 321, 214, 104, 1114),
        ActivityType("Swimming (swimming pool)", 14002, 321, 214, 104, 1114),
        ActivityType("Table tennis (ping pong)", 6004, 345, 211, 104, 1114),
        ActivityType("Tennis", 6002, 344, 211, 106, 1116),
        ActivityType("Volleyball", 5001, 347, 211, 104, 1114),
        ActivityType("Volleyball (beach)", 5002, 347, 211, 104, 1114),
        ActivityType("Yoga", 9002, 323, 212, 104, 1114),
        ActivityType("Archery", 11004, null, null, 104, 1114),
        ActivityType("Softball", 2002, null, 211, 106, 1116),
    )

    /**
     * Emits one boolean entry for the matched type's `dynamicType`, then one long entry each for
     * `activityType` (1200), `activityTypeDetail1` (1201) and `activityTypeDetail2` (1202) when
     * they are non-null. For example, id 1001 yields four entries (1115→true, 1200→105, 1201→205,
     * 1202→305), while Archery 11004 yields two. A null or unmatched id matches no `samsungId` and
     * uses the -1 row, producing 1114→true and 1200→104. Long ids are narrowed with `toInt()`
     * before comparison.
     */
    fun buildActivityRecords(
        userId: String,
        samsungActivityType: Long?,
        startTime: Date,
        endTime: Date,
        details: Details?
    ): List<DataEntry> = mutableListOf<DataEntry>().apply {
        // unmatched types fall back to the unknown activity type
        val activityType = activityTypes.firstOrNull { it.samsungId == samsungActivityType?.toInt() }
            ?: activityTypes.firstOrNull { it.samsungId == -1 }
            ?: return@apply

        //add the base activity type
        add(
            DataEntry.build(
                userId,
                startTime,
                endTime,
                Environment.SAMSUNG_HEALTH,
                DataType(activityType.dynamicType, DataCategory.BOOLEAN),
                true,
                details
            )
        )

        //activity type
        if(activityType.activityType != null) {
            add(
                DataEntry.build(
                    userId,
                    startTime,
                    endTime,
                    Environment.SAMSUNG_HEALTH,
                    DataType(1200, DataCategory.LONG),
                    activityType.activityType.toLong(),
                    details
                )
            )
        }

        //activity detail1
        if (activityType.activityTypeDetail1 != null) {
            add(
                DataEntry.build(
                    userId,
                    startTime,
                    endTime,
                    Environment.SAMSUNG_HEALTH,
                    DataType(1201, DataCategory.LONG),
                    activityType.activityTypeDetail1.toLong(),
                    details
                )
            )
        }

        //activity detail2
        if (activityType.activityTypeDetail2 != null) {
            add(
                DataEntry.build(
                    userId,
                    startTime,
                    endTime,
                    Environment.SAMSUNG_HEALTH,
                    DataType(1202, DataCategory.LONG),
                    activityType.activityTypeDetail2.toLong(),
                    details
                )
            )
        }
    }

    /**
     * Reads every session in the day window and appends, per session, its summary entries and then
     * its activity entries. A request failure returns an empty list. A failure partway through the
     * rows returns the entries gathered before it.
     */
    fun readExerciseRecords(): List<DataEntry> {
        val exerciseRecords = mutableListOf<DataEntry>()

        val readRequest = buildReadRequest()
        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            val result: HealthDataResolver.ReadResult = resolver.read(readRequest).await()

            try {
                val sequenceIterator = result.iterator()

                while (sequenceIterator.hasNext()) {
                    val record = sequenceIterator.next()

                    val startTime = Date(record.getLong("start_time"))
                    val endTime = Date(record.getLong("end_time"))
                    // only stored (not live) records written by the Samsung Health app count as its own data
                    val samsungHealthData = try {
                        // A row counts as the Samsung Health app's own data only when `live_data`
                        // is null and `pkg_name` starts with the app's package prefix. A null name
                        // or any throw while reading these columns counts as not.
                        record.getString("pkg_name").let {
                            record.getBlob("live_data") == null && it?.startsWith("com.sec.android.app.shealth") == true
                        }
                    } catch (ex: Throwable) {
                        false
                    }
                    // `details` is null for rows from other sources and is passed unchanged to
                    // every entry built from this row.
                    val details = if (samsungHealthData) {
                        Details(Environment.SAMSUNG_HEALTH)
                    } else null
                    // `exercise_custom_type` is used only when `exercise_type` is null. The value
                    // is later stringified and parsed as a Long, so a non-numeric value becomes
                    // null and maps to the unknown activity row.
                    val activityType = record.get("exercise_type") ?: record.get("exercise_custom_type")

                    // Summary entries are added before activity entries, so each session's entries
                    // stay contiguous and in that order in the returned list.
                    val summaryRecords =
                        buildSummaryRecords(startTime, endTime, record, details)
                    exerciseRecords.addAll(summaryRecords)
                    // `accessToken` is passed as the `userId` parameter, matching the token used
                    // by the summary entries.
                    val activityRecords = buildActivityRecords(
                        accessToken,
                        activityType?.toString()?.toLongOrNull(),
                        startTime,
                        endTime,
                        details
                    )
                    exerciseRecords.addAll(activityRecords)
                }
            } catch (e: java.lang.Exception) {
                // Rows already appended stay in `exerciseRecords`, so the returned list can be
                // partial.
                Logger.error(
                    ExerciseReader::class.java.simpleName,
                    "read::result failed::${e.message}",
                    e
                )
            } finally {
                result.close()
            }
        } catch (e: java.lang.Exception) {
            Logger.exception(
                ExerciseReader::class.java.simpleName,
                "readRequest::request failed::${e.message}",
                e
            )
        }

        return exerciseRecords
    }
}
