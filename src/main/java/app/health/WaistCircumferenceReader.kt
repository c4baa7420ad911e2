/*
 * Reads waist circumference for one day from a Samsung Health HealthDataStore and returns at most
 * one DailyEntry, dated to the start of that row's day. createReadRequest builds the local-time
 * day window, and readWaistCircumference runs it, takes the first row and closes the result.
 */
package app.health

import app.date.truncateToDay
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.DailyEntry
import java.util.Date
import java.util.concurrent.TimeUnit

internal class WaistCircumferenceReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ReaderRegistry() {

    /**
     * The window starts at the day start returned by truncateToDay for the constructor's date and
     * spans 86,400,000 ms, compared against start_time shifted by time_offset.
     */
    private fun createReadRequest(): HealthDataResolver.ReadRequest {

        val startOfDay = truncateToDay(date).time
        val endOfDay = startOfDay + TimeUnit.DAYS.toMillis(1)
        Logger.verbose(WaistCircumferenceReader::class.java.simpleName, "readRequest::start:${Date(startOfDay)} end: ${Date(endOfDay)}")

        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.waist_circum")
            .setProperties(arrayOf(
                "waist_circum",
                "start_time",
                "time_offset",
                "deviceuuid"
            )
            ).setLocalTimeRange(
                "start_time",
                "time_offset",
                startOfDay,
                endOfDay
            ).build()
    }

    /**
     * Returns at most one entry, built from the first row. The list is empty when there is no row,
     * or when reading fails.
     */
    fun readWaistCircumference(): List<DailyEntry> {
        val result = arrayListOf<DailyEntry>()
        val request = createReadRequest()

        val resolver = HealthDataResolver(this.healthDataStore, null)
        try {
            // If the request or await throws, the outer catch logs it and the empty list is
            // returned.
            val readResult = resolver.read(request).await()

            try {
                // Only the first entry is considered
                for (readData in readResult) {
                    // start_time holds epoch milliseconds, and only the start of its day is kept.
                    val startTime: Date = truncateToDay(Date(readData.getLong("start_time")))

                    val waistCircumference = readData.getDouble("waist_circum")

                    result.add(
                        DailyEntry.create(
                            accessToken,
                            startTime,
                            Environment.SAMSUNG_HEALTH,
                            Daily.code5020,
                            waistCircumference
                        )
                    )

                    // Leaving after the first row still runs the finally block, which closes the
                    // result.
                    break
                }
            } catch (e: Exception) {
                // A failure while reading the row leaves the list empty, because the entry is
                // added only after both values are read.
                Logger.warn(WaistCircumferenceReader::class.java.simpleName, "aggregateRequest::result failed::" + e.message)
            } finally {
                readResult.close()
            }
        } catch (e: Exception) {
            Logger.warn(WaistCircumferenceReader::class.java.simpleName, "aggregateRequest::request failed::" + e.message)
        }

        return result
    }

}
