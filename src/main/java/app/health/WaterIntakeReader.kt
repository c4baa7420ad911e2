/*
 * Reads water intake for one day from a Samsung Health HealthDataStore, either as a single daily
 * total or as per-record epochs. Both readers use the same local-time day window from
 * createReadRequest and skip rows whose start_time is 0. For each row, readWaterIntakeEpochs
 * passes its growing result list into mergeWaterIntake. mergeWaterIntake pulls out any entry
 * starting in the same second and returns one summed entry for the caller to append, so records
 * sharing a second collapse into one.
 */
package app.health

import app.date.truncateToDay
import app.date.truncateToSecond
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.Epoch
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataEntry
import java.util.Date
import java.util.concurrent.TimeUnit

class WaterIntakeReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ReaderRegistry() {
    /**
     * Removes from waterIntakeList every entry whose startDate falls in the same second as startTime.
     * Returns one entry holding their doubleValue values (null counted as 0) plus newIntake. Example: an
     * entry worth 250 at 08:00:00.400 and a newIntake of 200 at 08:00:00.900 give one entry of
     * 450. The caller adds the result back.
     */
    fun mergeWaterIntake(
        waterIntakeList: MutableList<DataEntry>,
        startTime: Date,
        endTime: Date,
        newIntake: Float
    ): DataEntry? {

        // Entries starting in the same second are merged into one
        val itemsToRemove = mutableListOf<DataEntry>()
        // The comparison is at whole-second precision, so entries that differ only in milliseconds
        // match.
        for (item in waterIntakeList) {
            if (truncateToSecond(item.startDate) == truncateToSecond(startTime)) {
                itemsToRemove.add(item)
            }
        }
        waterIntakeList.removeAll(itemsToRemove)

        val values = itemsToRemove.map { it.doubleValue ?: 0.0  }.toMutableList()

        values.add(newIntake.toDouble())
        val mergedValue = values.sum()

        // A sum of zero or less yields null. The matching entries have already been taken out of
        // the list, so in that case they are dropped rather than put back.
        return if (mergedValue > 0) {
            DataEntry.build(
                accessToken,
                startTime,
                endTime,
                Environment.SAMSUNG_HEALTH,
                Epoch.code5043,
                mergedValue
            )
        } else null
    }

    private fun createReadRequest(): HealthDataResolver.ReadRequest {

        val startOfDay = truncateToDay(date).time
        val endOfDay = startOfDay + TimeUnit.DAYS.toMillis(1)
        Logger.verbose(WaterIntakeReader::class.java.simpleName, "readRequest::start:${Date(startOfDay)} end: ${Date(endOfDay)}")

        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.water_intake")
            .setProperties(arrayOf(
                "amount",
                "start_time",
                "time_offset",
                "deviceuuid"
            ))
            .setLocalTimeRange(
                "start_time",
                "time_offset",
                startOfDay,
                endOfDay
            ).build()
    }

    /**
     * Adds up amount across all rows in the window into one Float and reports it as a single entry
     * dated at the start of the day, not at any row's time.
     */
    fun readDailyWaterIntake(): List<DailyEntry> {
        val result = arrayListOf<DailyEntry>()
        val request = createReadRequest()

        val resolver = HealthDataResolver(this.healthDataStore, null)
        try {
            val readResult = resolver.read(request).await()

            try {
                val day = truncateToDay(date)

                var drank: Float = 0.0f
                for (readData in readResult) {
                    val start = Date().apply { time = readData.getLong("start_time") }
                    // Rows with start_time 0 add nothing to the total.
                    if (start.time != 0L) {
                        drank += readData.getFloat("amount")
                    }
                }

                // A total of zero, including when there are no rows, produces no entry and only a
                // debug log.
                if (drank > 0.0) {
                    result.add(
                        DailyEntry.create(
                            accessToken,
                            day,
                            Environment.SAMSUNG_HEALTH,
                            Daily.code5043,
                            drank
                        )
                    )
                } else {
                    Logger.debug(WaterIntakeReader::class.java.simpleName ,"readRequest::result No water intake. Skipping.")
                }
            } catch (e: Exception) {
                Logger.warn(WaterIntakeReader::class.java.simpleName, "readRequest::result failed::" + e.message)
            } finally {
                readResult.close()
            }
        } catch (e: Exception) {
            Logger.warn(WaterIntakeReader::class.java.simpleName, "readRequest::request failed::" + e.message)
        }

        return result
    }

    /**
     * Each row becomes a one-second interval that ends at its start_time, and rows falling in the
     * same second are merged into one entry.
     */
    fun readWaterIntakeEpochs(): List<DataEntry> {
        val result = arrayListOf<DataEntry>()
        val request = createReadRequest()

        val resolver = HealthDataResolver(this.healthDataStore, null)
        try {
            val readResult = resolver.read(request).await()

            try {
                for (readData in readResult) {
                    val endDate = Date().apply { time = readData.getLong("start_time") }
                    // Example: a row at 08:00:00.400 spans 07:59:59.400 to 08:00:00.400. A second
                    // row at 08:00:00.900 starts in the same second, so the two amounts are summed
                    // into one entry that keeps the later row's times.
                    val startDate = Date().apply { time = endDate.time - 1000 }
                    if (endDate.time != 0L) {
                        // result is passed in so that mergeWaterIntake can remove matching entries
                        // from it before the merged entry is added back.
                        val mergedWaterIntake = mergeWaterIntake(result, startDate, endDate, readData.getFloat("amount"))
                        mergedWaterIntake?.let { result.add(it) }
                    }
                }

            } catch (e: Exception) {
                // Entries merged before a failing row stay in the returned list.
                Logger.warn(WaterIntakeReader::class.java.simpleName, "aggregateRequest::result failed::" + e.message)
            } finally {
                readResult.close()
            }
        } catch (e: Exception) {
            Logger.warn(WaterIntakeReader::class.java.simpleName, "aggregateRequest::request failed::" + e.message)
        }

        return result
    }
}
