/*
 * Reads the blood oxygen saturation measurements Samsung Health holds for the calendar day of date
 * and turns each into a DataEntry tagged with accessToken and Epoch.code3002. readOxygenSaturation
 * calls buildReadRequest, runs the request on a new HealthDataResolver over healthDataStore,
 * blocks on await and maps every row. Failures are logged at error or critical level together with
 * the exception and swallowed, so the caller gets a list that may be empty or partial.
 */
package app.health

import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import app.date.truncateToDay
import java.util.Date
import java.util.concurrent.TimeUnit

class OxygenSaturationReader(
    val accessToken: String,
    val healthDataStore: HealthDataStore,
    val date: Date
) : ResolverBase() {

    fun buildReadRequest(): HealthDataResolver.ReadRequest {
        val startMillis: Long = truncateToDay(date).time
        // endMillis is exactly 86,400,000 ms after startMillis, giving a one-day window.
        val endMillis: Long = startMillis + TimeUnit.DAYS.toMillis(1)

        Logger.debug(javaClass.simpleName, "readRequest::start:${Date(startMillis)} end: ${Date(endMillis)}")

        // The window is matched on start_time together with time_offset, and end_time is requested
        // because each entry uses it.
        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.oxygen_saturation")
            .setProperties(
                arrayOf(
                    "spo2",
                    "start_time",
                    "time_offset",
                    "end_time",
                    "deviceuuid"
                )
            )
            .setLocalTimeRange("start_time", "time_offset", startMillis, endMillis)
            .build()
    }

    fun readOxygenSaturation(): List<DataEntry> {
        val dataUploadList: MutableList<DataEntry> = mutableListOf()

        val request = buildReadRequest()
        val resolver = HealthDataResolver(healthDataStore, null)

        try {
            resolver.read(request).await().use { readResult ->
                try {
                    for (data in readResult) {
                        val start = Date(data.getLong("start_time"))
                        // Each entry keeps the measured span from start_time to end_time instead
                        // of a fixed one-minute length.
                        val stop = Date(data.getLong("end_time"))
                        // spo2 is passed on as a Double without rounding.
                        val spO2 = data.getDouble("spo2")

                        dataUploadList.add(
                            DataEntry.build(
                                code = accessToken,
                                startDate = start,
                                endDate = stop,
                                environment = Environment.SAMSUNG_HEALTH,
                                dataType = Epoch.code3002,
                                value = spO2
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Rows mapped before the failure are still returned.
                    Logger.error(javaClass.simpleName, "read::result failed::" + e.message, e)
                }
            }
        } catch (e: Exception) {
            // A failure here, before any row is read, leaves the list empty.
            Logger.critical(javaClass.simpleName, "readRequest::request failed::" + e.message, e)
        }

        return dataUploadList
    }
}
