/*
 * Reads height records for the calendar day of date from Samsung Health and returns at most one
 * DailyEntry, tagged with accessToken and Daily.code5030. readHeight builds the request with
 * buildReadRequest, runs it through a new HealthDataResolver on healthDataStore, waits with await
 * and uses only the first row. Exceptions are logged as warnings and swallowed, so an empty list
 * means either no usable record or a failure.
 */
package app.health

import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.DailyEntry
import app.date.truncateToDay
import java.util.Date
import java.util.concurrent.TimeUnit

class HeightReader(
    val accessToken: String,
    val healthDataStore: HealthDataStore,
    val date: Date
) : ReaderRegistry() {

    fun buildReadRequest(): HealthDataResolver.ReadRequest {
        val startMillis: Long = truncateToDay(date).time
        // endMillis is 86,400,000 ms after startMillis, giving a one-day window.
        val endMillis: Long = startMillis + TimeUnit.DAYS.toMillis(1)

        Logger.debug(javaClass.simpleName, "readRequest::start:${Date(startMillis)} end: ${Date(endMillis)}")

        // The window is matched on start_time together with time_offset.
        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.height")
            .setProperties(
                arrayOf(
                    "height",
                    "start_time",
                    "time_offset",
                    "deviceuuid"
                )
            )
            .setLocalTimeRange("start_time", "time_offset", startMillis, endMillis)
            .build()
    }

    fun readHeight(): List<DailyEntry> {
        val dataUploadList: MutableList<DailyEntry> = mutableListOf()
        val request = buildReadRequest()
        val resolver = HealthDataResolver(healthDataStore, null)

        try {
            resolver.read(request).await().use { readResult ->
                try {
                    // Only the first height record is used.
                    val iterator = readResult.iterator()
                    // No sort order is set on the request, so which record counts as first depends
                    // on the order the resolver returns.
                    if (iterator.hasNext()) {
                        val data = iterator.next()
                        val start = Date()
                        start.time = data.getLong("start_time")
                        // A start_time of 0 is treated as missing and produces no entry, so the
                        // list stays empty.
                        if (start.time != 0L) {
                            val height = data.getLong("height")

                            // The entry is dated at the record's own start_time, not at the
                            // requested day.
                            dataUploadList.add(
                                DailyEntry.create(
                                    code = accessToken,
                                    date = start,
                                    environment = Environment.SAMSUNG_HEALTH,
                                    dataType = Daily.code5030,
                                    value = height
                                )
                            )
                        }
                    }
                } catch (e: Exception) {
                    Logger.warn(javaClass.simpleName, "aggregateRequest::result failed::" + e.message)
                }
            }
        } catch (e: Exception) {
            Logger.warn(javaClass.simpleName, "aggregateRequest::request failed::" + e.message)
        }

        return dataUploadList
    }
}
