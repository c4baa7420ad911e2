/*
 * Reads one day of blood pressure records from the Samsung Health data store and turns each record
 * into three DataEntry values, for pulse, systolic and diastolic. readEpochs calls buildRequest to
 * get a day-long local-time window on start_time. It then runs the read through a new
 * HealthDataResolver, waits with await and walks the records. Errors from the read or the loop are
 * logged rather than thrown, so the caller gets whatever entries were collected, possibly none.
 */
package app.health

import app.date.addMinute
import app.date.truncateToDay
import app.value.heightOrWeightAsDouble
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import java.util.Date
import java.util.concurrent.TimeUnit

class BloodPressureReader (
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ResolverBase() {

    fun buildRequest(): ReadRequest {
        /*get the start/end of the given day */
        val startOfDay = truncateToDay(date)
        val startTime = startOfDay.time
        // The window is a fixed 86,400,000 ms after the truncated start; for example, a start of
        // 1,000 ms gives an end of 86,401,000 ms.
        val endTime = startTime + TimeUnit.DAYS.toMillis(1)

        Logger.debug(javaClass.simpleName, "readRequest::start:${Date(startTime)} end: ${Date(endTime)}")

        // time_offset is requested with start_time so setLocalTimeRange can apply the window in
        // local time; pulse, systolic and diastolic are the values readEpochs reads back.
        return ReadRequest.Builder()
            .setDataType("com.samsung.health.blood_pressure")
            .setProperties(
                arrayOf(
                    "systolic",
                    "diastolic",
                    "pulse",
                    "start_time",
                    "time_offset",
                    "deviceuuid",
                )
            )
            .setLocalTimeRange(
                "start_time",
                "time_offset",
                startTime,
                endTime
            ).build()
    }

    /**
     * Load the blood pressure datapoints of the given day from the samsung service and map them to [DataEntry].
     * Each datapoint gives a pulse, a systolic and a diastolic entry.
     */
    fun readEpochs(): List<DataEntry> {
        val readEpochs = mutableListOf<DataEntry>()
        // buildRequest runs before the try, so an exception from it reaches the caller instead of
        // being logged.
        val readRequest = buildRequest()
        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            // await blocks the calling thread until the read answers, and use closes the result
            // once the loop ends or throws.
            resolver.read(readRequest).await().use { result ->
                try {
                    // Pulse is read as a Long, while systolic and diastolic go through
                    // heightOrWeightAsDouble; because each record adds its three entries in turn,
                    // a failure on systolic leaves that record's pulse entry alone in the list.
                    for (healthData in result) {
                        /*find the date and time*/
                        val startDate = Date(healthData.getLong("start_time"))
                        // Each entry spans from the record's start_time to the date that addMinute
                        // derives from it.
                        val endDate = addMinute(startDate)
                        /*find the pulse*/
                        readEpochs.add(
                            DataEntry.build(
                                accessToken,
                                startDate,
                                endDate,
                                Environment.SAMSUNG_HEALTH,
                                Epoch.code3000,
                                healthData.getLong("pulse")
                            )
                        )
                        /*systolic -> 3301*/
                        readEpochs.add(
                            DataEntry.build(
                                accessToken,
                                startDate,
                                endDate,
                                Environment.SAMSUNG_HEALTH,
                                Epoch.code3301,
                                healthData.getDouble("systolic").heightOrWeightAsDouble()
                            )
                        )
                        /*diastolic -> 3300*/
                        readEpochs.add(
                            DataEntry.build(
                                accessToken,
                                startDate,
                                endDate,
                                Environment.SAMSUNG_HEALTH,
                                Epoch.code3300,
                                healthData.getDouble("diastolic").heightOrWeightAsDouble()
                            )
                        )
                    }
                } catch (ex: Exception) {
                    /*log the failure and keep the entries read so far*/
                    Logger.error(javaClass.simpleName,"read::result failed::${ex.message}",ex)
                }

            }
        } catch (ex: Exception) {
            // Catches failures of the read, the wait or closing the result; entries already added
            // stay in the returned list.
            Logger.error(javaClass.simpleName,"readRequest::request failed::${ex.message}",ex)
        }
        return readEpochs
    }
}
