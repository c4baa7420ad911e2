/*
 * Reads the first weight record of one day from a Samsung Health HealthDataStore and splits it
 * into three DailyEntry values under Daily.code5020, code5024 and code5025. These hold weight,
 * body_fat_mass and body_fat. createReadRequest builds the local-time day window, and
 * readWeightData runs it, reads one row and closes the result.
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

class WeightReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ReaderRegistry() {

    /**
     * The window starts at the day start returned by truncateToDay for the constructor's date and
     * spans 86,400,000 ms, matched against start_time shifted by time_offset.
     */
    private fun createReadRequest(): HealthDataResolver.ReadRequest {
            val startOfDay = truncateToDay(date).time
            val endOfDay = startOfDay + TimeUnit.DAYS.toMillis(1)
            Logger.verbose(
                WeightReader::class.java.simpleName,
                "readRequest::start:${Date(startOfDay)} end: ${Date(endOfDay)}"
            )
            return HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.weight")
                .setProperties(
                    arrayOf(
                        "weight",
                        "muscle_mass",
                        "body_fat_mass",
                        "body_fat",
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

    fun readWeightData(): List<DailyEntry> {
            val result = arrayListOf<DailyEntry>()
            val request = createReadRequest()

            val resolver = HealthDataResolver(this.healthDataStore, null)
            try {
                val readResult = resolver.read(request).await()

                try {
                    // Only the first entry is considered
                    for (readData in readResult) {
                        // The entries keep the row's own start_time rather than being truncated to
                        // the start of its day.
                        val start = Date().apply { time = readData.getLong("start_time") }
                        // A first row with start_time 0 adds nothing, and because the break below
                        // still runs, later rows are not tried.
                        if (start.time != 0L) {
                            val weight = readData.getDouble("weight")
                            result.add(
                                DailyEntry.create(
                                    accessToken,
                                    start,
                                    Environment.SAMSUNG_HEALTH,
                                    Daily.code5020,
                                    weight
                                )
                            )
                            // Each value is added as soon as it is read, so if a later read
                            // throws, the entries already added stay in the returned list.
                            val fatMass = readData.getDouble("body_fat_mass")
                            result.add(
                                DailyEntry.create(
                                    accessToken,
                                    start,
                                    Environment.SAMSUNG_HEALTH,
                                    Daily.code5024,
                                    fatMass
                                )
                            )
                            val fat = readData.getDouble("body_fat")
                            result.add(
                                DailyEntry.create(
                                    accessToken,
                                    start,
                                    Environment.SAMSUNG_HEALTH,
                                    Daily.code5025,
                                    fat
                                )
                            )
                        }
                        // Ends the loop after the first row, whatever it held; the finally block
                        // still closes the result.
                        break
                    }
                } catch (e: Exception) {
                    Logger.warn(WeightReader::class.java.simpleName, "aggregateRequest::result failed::" + e.message)
                } finally {
                    readResult.close()
                }
            } catch (e: Exception) {
                // If the request or await throws, the empty list is returned.
                Logger.warn(WeightReader::class.java.simpleName, "aggregateRequest::request failed::" + e.message)
            }

            return result
    }
}
