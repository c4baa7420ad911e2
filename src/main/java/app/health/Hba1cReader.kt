/*
 * Reads the HbA1c records Samsung Health holds for the calendar day of date and turns each into a
 * DataEntry tagged with accessToken and Epoch.code3303. readHba1c calls buildReadRequest, runs the
 * request through a new HealthDataResolver on healthDataStore, blocks on await and maps every
 * returned row. Failures are logged instead of thrown, so callers always get a list, which may be
 * empty or partial.
 */
package app.health

import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import app.date.addMinute
import app.date.truncateToDay
import java.util.Date
import java.util.concurrent.TimeUnit

class Hba1cReader(
    val accessToken: String,
    val healthDataStore: HealthDataStore,
    val date: Date
) : ResolverBase() {

    fun buildReadRequest(): HealthDataResolver.ReadRequest {
        // TimeUnit.DAYS.toMillis(1) is 86,400,000 ms, so end is exactly one day after the instant
        // truncateToDay(date) returns.
        val start: Long = truncateToDay(date).time
        val end: Long = start + TimeUnit.DAYS.toMillis(1)

        Logger.debug(javaClass.simpleName, "readRequest::start:${Date(start)} end: ${Date(end)}")

        // setLocalTimeRange matches on start_time together with time_offset rather than on
        // start_time alone.
        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.hba1c")
            .setProperties(
                arrayOf(
                    "hba1c",
                    "start_time",
                    "time_offset",
                    "deviceuuid"
                )
            )
            .setLocalTimeRange("start_time", "time_offset", start, end)
            .build()
    }

    fun readHba1c(): List<DataEntry> {
        val dataUploadList: MutableList<DataEntry> = mutableListOf()
        val request = buildReadRequest()
        val resolver = HealthDataResolver(healthDataStore, null)

        try {
            // use closes the read result even when the loop throws, and entries added before such
            // a failure stay in the returned list.
            resolver.read(request).await().use { readResult ->
                try {
                    for (data in readResult) {
                        val start = Date(data.getLong("start_time"))
                        val hba1c = data.getDouble("hba1c")

                        // Each record is a single instant, so the entry is given a span from start
                        // to addMinute(start).
                        dataUploadList.add(
                            DataEntry.build(
                                code = accessToken,
                                startDate = start,
                                endDate = addMinute(start),
                                environment = Environment.SAMSUNG_HEALTH,
                                dataType = Epoch.code3303,
                                value = hba1c
                            )
                        )
                    }
                } catch (e: Exception) {
                    Logger.error(javaClass.simpleName, "read::result failed::" + e.message, e)
                }
            }
        } catch (e: Exception) {
            // Failures while building, sending or awaiting the request land here and leave the
            // list empty.
            Logger.critical(javaClass.simpleName, "readRequest::request failed::" + e.message, e)
        }

        return dataUploadList
    }
}
