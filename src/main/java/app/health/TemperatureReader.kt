/*
 * Reads one day of body temperature records from the Samsung Health data store and maps each
 * record to one DataEntry under Epoch.code5040. buildRequest fixes a local-time window on
 * start_time. readEpochs sends that request through a fresh HealthDataResolver, waits with await
 * and walks the records. Any failure is logged and the list built so far is returned, and an empty
 * result yields an empty list.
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

/**
 * Read the samsung body temperature datapoints of one day and map them into data entries.
 * */
class TemperatureReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ResolverBase() {

    fun buildRequest(): ReadRequest {

        /*get the start/end of the given day */
        val startOfDay = truncateToDay(date)
        val startTime = startOfDay.time
        // The end is the truncated start plus 86,400,000 ms; a start of 5,000 ms gives an end of
        // 86,405,000 ms.
        val endTime = startTime + TimeUnit.DAYS.toMillis(1)

        Logger.debug(javaClass.simpleName, "readRequest::start:${Date(startTime)} end: ${Date(endTime)}")

        /*startTime or endTime can't be null*/
        return ReadRequest.Builder()
            .setDataType("com.samsung.health.body_temperature")
            .setProperties(
                arrayOf(
                    "temperature",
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
     * Load the datapoints from the samsung service and map them to [DataEntry].
     */
    fun readEpochs(): List<DataEntry> {
        val readEpochs = mutableListOf<DataEntry>()
        // buildRequest runs outside the try, so its exceptions reach the caller unlogged.
        val readRequest = buildRequest()
        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            // await makes the read synchronous, and use closes the result after the loop, even
            // when the loop throws.
            resolver.read(readRequest).await().use { result ->
                try {
                    for (healthData in result) {
                        /*find the date and time*/
                        val startDate = Date(healthData.getLong("start_time"))
                        // As in the other readers, start and end come from start_time and
                        // addMinute.
                        val endDate = addMinute(startDate)
                        /*find the temperature*/
                        healthData.getDouble("temperature").apply {
                            // this is the temperature returned by getDouble, stored without
                            // conversion.
                            readEpochs.add(
                                DataEntry.build(
                                    accessToken ,
                                    startDate,
                                    endDate,
                                    Environment.SAMSUNG_HEALTH,
                                    Epoch.code5040,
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
            // A failure of the read, the wait or the close lands here; the method returns the list
            // rather than throwing.
            Logger.error(javaClass.simpleName,"readRequest::request failed::${ex.message}",ex)
        }
        return readEpochs
    }
}
