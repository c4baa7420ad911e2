/*
 * Reads the floors-climbed rows recorded in one day and turns each into a single entry. The `date`
 * given to the constructor sets a 24-hour window from its day start. `readFloorsClimbed` builds
 * that request, blocks for the result, maps each row, and closes the result. Errors are logged
 * rather than thrown.
 */
package app.health

import app.date.truncateToDay
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import java.util.Date
import java.util.concurrent.TimeUnit

internal class FloorsReader(
    private val accessToken: String,
    private val healthDataStore: HealthDataStore,
    private val date: Date
) : ResolverBase() {
    /**
     * The window starts at the day start of `date` and ends 86,400,000 ms later, filtered by each
     * row's local `start_time` and `time_offset`.
     */
    private fun buildFloorsRequest(): HealthDataResolver.ReadRequest {
        val startDateTime = truncateToDay(date).time
        val endDateTime = startDateTime + TimeUnit.DAYS.toMillis(1)
        Logger.verbose(
            FloorsReader::class.java.simpleName,
            "readRequest::start:${Date(startDateTime)} end: ${Date(endDateTime)}"
        )

        return HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.floors_climbed")
            .setProperties(
                arrayOf(
                    "floor",
                    "start_time",
                    "time_offset",
                    "end_time",
                    "deviceuuid"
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
     * Returns one entry per floors row over that row's own start-to-end span. It returns an empty
     * list if the request fails, and a partial list if mapping fails midway.
     */
    fun readFloorsClimbed(): List<DataEntry> {
        val floorsRecords = mutableListOf<DataEntry>()

        val readRequest = buildFloorsRequest()
        val resolver = HealthDataResolver(healthDataStore, null)
        try {
            val result: HealthDataResolver.ReadResult = resolver.read(readRequest).await()

            try {
                val sequenceIterator = result.iterator()
                while (sequenceIterator.hasNext()) {
                    val record = sequenceIterator.next()

                    val startTime = Date(record.getLong("start_time"))
                    val endTime = Date(record.getLong("end_time"))

                    // Rows are not filtered, so a zero floor count still produces an entry, and no
                    // `Details` are attached.
                    val floorsClimbed = record.getLong("floor")

                    floorsRecords += DataEntry.build(
                        accessToken,
                        startTime,
                        endTime,
                        Environment.SAMSUNG_HEALTH,
                        Epoch.code1002,
                        floorsClimbed
                    )
                }
            } catch (e: java.lang.Exception) {
                Logger.error(
                    FloorsReader::class.java.simpleName,
                    "read::result failed::${e.message}",
                    e
                )
            } finally {
                // Releases the result whether or not mapping threw.
                result.close()
            }
        } catch (e: java.lang.Exception) {
            Logger.exception(
                FloorsReader::class.java.simpleName,
                "readRequest::request failed::${e.message}",
                e
            )
        }
        return floorsRecords
    }
}
