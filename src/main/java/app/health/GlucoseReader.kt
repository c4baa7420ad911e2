/*
 * Reads one day of blood glucose records from the Samsung Health data store and maps each record
 * to a single DataEntry under Epoch.code3302. readEpochs builds the request with buildRequest,
 * waits for the read with await and converts the records in order. Failures are logged rather than
 * thrown, and the entries collected so far are returned.
 */
package app.health

import app.date.addMinute
import app.date.truncateToDay
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import java.util.Date
import java.util.concurrent.TimeUnit

class GlucoseReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ResolverBase() {

    fun buildRequest(): ReadRequest {

        val startOfDay = truncateToDay(date)
        val startTime = startOfDay.time
        // endTime is 86,400,000 ms after the truncated start, so the window covers one fixed
        // 24-hour span.
        val endTime = startTime + TimeUnit.DAYS.toMillis(1)

        Logger.debug(javaClass.simpleName, "readRequest::start:${Date(startTime)} end: ${Date(endTime)}")

        /*startTime or endTime can't be null*/
        return ReadRequest.Builder()
            .setDataType("com.samsung.health.blood_glucose")
            .setProperties(
                arrayOf(
                    "glucose",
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
     * Load the blood glucose datapoints of the given day from the samsung service and map them to [DataEntry].
     */
    fun readEpochs(): List<DataEntry> {
        val readEpochs = mutableListOf<DataEntry>()
        // Called before the try, so an exception from buildRequest is not caught here.
        val readRequest = buildRequest()
        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            // await blocks until the resolver answers; use closes the result whether the loop
            // finishes or throws.
            resolver.read(readRequest).await().use { result ->
                try {
                    for (healthData in result) {
                        /*find the date and time*/
                        val startDate = Date(healthData.getLong("start_time"))
                        // The entry runs from start_time to the date that addMinute derives from
                        // it.
                        val endDate = addMinute(startDate)
                        /*find the glucose*/
                        healthData.getDouble("glucose").apply {
                            readEpochs.add(
                                DataEntry.build(
                                    accessToken ,
                                    startDate,
                                    endDate,
                                    Environment.SAMSUNG_HEALTH,
                                    Epoch.code3302,
                                    this
                                )
                            )
                        }
                    }
                } catch (ex: Exception) {
                    /*log the failure and keep the entries read so far*/
                    Logger.error(javaClass.simpleName,"read::result failed::${ex.message}",ex)
                }

            }
        } catch (ex: Exception) {
            // Covers failures of the read, the wait or closing the result; the method still
            // returns the list instead of rethrowing.
            Logger.error(javaClass.simpleName,"readRequest::request failed::${ex.message}",ex)
        }
        return readEpochs
    }
}
