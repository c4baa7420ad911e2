/*
 * Tests SHealthResolver's Samsung Health readers on records put into HealthDataStore, with UTC as
 * the default zone. setUp empties the store, connects one and builds the resolver on it. Each test
 * puts records, then reads them through daily or epochs, which collect what the resolver passes to
 * its callback. Daily reads are expected to give one value per day and type code, and epoch reads
 * one callback per day with an entry per record. The last two tests call removeDuplicates and the
 * entry builders directly to check merging and the field that a value lands in by category.
 */
package app.health

import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataCategory
import com.garlerex.connector.sdk.model.data.DataCategory.BOOLEAN
import com.garlerex.connector.sdk.model.data.DataCategory.DATE
import com.garlerex.connector.sdk.model.data.DataCategory.DOUBLE
import com.garlerex.connector.sdk.model.data.DataCategory.LONG
import com.garlerex.connector.sdk.model.data.DataCategory.OTHER
import com.garlerex.connector.sdk.model.data.DataCategory.STRING
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.DataType
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import renbefen.HealthDataType
import renbefen.HealthDataType.*
import java.util.Date
import java.util.TimeZone

/** The readers through SHealthResolver, the program's own path, on records held by the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReadersTest {
    /**
     * The zone is saved before setUp switches to UTC, so that tearDown can restore it for later
     * tests.
     */
    private val zone = TimeZone.getDefault()
    private val day = 1709596800000L // 2024-03-05 00:00 UTC
    private val hour = 3_600_000L
    /**
     * That is 86,400,000 ms, so day + dayMs is the next midnight in UTC.
     */
    private val dayMs = 24 * hour
    private lateinit var resolver: SHealthResolver
    /**
     * Every read starts 500 ms after midnight, so the expected midnight dates and the record at
     * day + 100 ms check that reads cover the whole day of from.
     */
    private val from = Date(day + 500) // a last-upload time, with milliseconds

    @Before
    fun setUp() {
        // Under UTC, day and each day + n * dayMs are local midnights, which the expected dates
        // rely on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        // The records live in static state on HealthDataStore, so they are cleared before each
        // test and again afterwards.
        HealthDataStore.clear()
        val store = HealthDataStore(RuntimeEnvironment.getApplication(), object : HealthDataStore.ConnectionListener {
            override fun onConnected() {}
            override fun onConnectionFailed(error: HealthConnectionErrorResult) {}
            override fun onDisconnected() {}
        })
        store.connectService(1000)
        resolver = SHealthResolver("token", store)
    }

    @After
    fun tearDown() {
        HealthDataStore.clear()
        TimeZone.setDefault(zone)
    }

    /**
     * Each record spans five minutes from start with a zero time offset; the given pairs are added
     * last, so they can replace those keys.
     */
    private fun put(type: HealthDataType, start: Long, vararg values: Pair<String, Any>) =
        HealthDataStore.putRecord(type.packageName, mapOf("start_time" to start, "time_offset" to 0L, "end_time" to start + 5 * 60_000L) + values)

    /**
     * The end is from plus days - 1 days, so days = 2 covers day and day + 1 and leaves out a
     * record at day + 2. The last list passed is kept, and out!! throws if the callback did not
     * run before readDailyData returned.
     */
    private fun daily(type: HealthDataType, days: Int): List<DailyEntry> {
        var out: List<DailyEntry>? = null
        resolver.readDailyData(type, from, Date(from.time + (days - 1) * dayMs)) { out = it.toList() }
        return out!!
    }

    /**
     * Each callback becomes one inner list; the tests expect one call per day read.
     */
    private fun epochs(type: HealthDataType, days: Int): List<List<DataEntry>> {
        val out = mutableListOf<List<DataEntry>>()
        resolver.readEpochData(type, from, Date(from.time + (days - 1) * dayMs)) { out.add(it.toList()) }
        return out
    }

    /**
     * This takes the first non-null of the long, double, boolean and date fields, so each expected
     * value is found in whichever field its category filled.
     */
    private fun value(e: DailyEntry): Any? = e.longValue ?: e.doubleValue ?: e.booleanValue ?: e.dateValue
    private fun value(e: DataEntry): Any? = e.longValue ?: e.doubleValue ?: e.booleanValue ?: e.dateValue

    /** Two records on day one, one on day two, one on day three (outside the two days read). */
    @Test
    fun dailyReadersGiveOneValuePerDay() {
        data class Case(val type: HealthDataType, val property: String, val values: List<Any>, val code: Int, val category: DataCategory,
                        val expected: List<Any>, val stampedAtRecord: Boolean = false)
        // Each type's records give the following. STEP_COUNT sums 100 + 50 = 150. EXERCISE sums
        // 200 + 150.5 = 350.5 and expects 350L. HEART_RATE averages 60 and 71 to 65.5 and expects
        // 66L. WATER_INTAKE sums 250 + 200 = 450.0. HEIGHT gives 180L from 180.4 and 175.0.
        // WAIST_CIRCUMFERENCE gives 80.5 from 80.5 and 81.0.
        val cases = listOf(
            Case(STEP_COUNT, "count", listOf(100, 50, 70, 999), 1000, LONG, listOf(150L, 70L)),
            Case(EXERCISE, "calorie", listOf(200.0, 150.5, 80.0, 999.0), 1011, LONG, listOf(350L, 80L)),
            Case(HEART_RATE, "heart_rate", listOf(60.0, 71.0, 80.0, 999.0), 3000, LONG, listOf(66L, 80L)),
            Case(WATER_INTAKE, "amount", listOf(250.0f, 200.0f, 300.0f, 999.0f), 5043, DOUBLE, listOf(450.0, 300.0)),
            Case(HEIGHT, "height", listOf(180.4f, 175.0f, 181.0f, 999.0f), 5030, LONG, listOf(180L, 181L), stampedAtRecord = true),
            Case(WAIST_CIRCUMFERENCE, "waist_circum", listOf(80.5, 81.0, 82.0, 999.0), 5020, DOUBLE, listOf(80.5, 82.0)),
        )
        // Records are not cleared between cases; each case uses its own type, so its records do
        // not mix with the others.
        for (c in cases) {
            /**
             * The four times are 9:00 and 10:00 on day one, 9:00 on day two, and 9:00 on day
             * three, which falls outside the two days read.
             */
            listOf(day + 9 * hour, day + 10 * hour, day + dayMs + 9 * hour, day + 2 * dayMs + 9 * hour)
                .forEachIndexed { i, t -> put(c.type, t, c.property to c.values[i]) }
            val got = daily(c.type, 2)
            assertEquals(c.type.name, c.expected, got.map { value(it) })
            assertEquals(c.type.name, listOf(c.code, c.code), got.map { it.dataTypeCode })
            assertEquals(c.type.name, listOf(c.category.code, c.category.code), got.map { it.categoryCode })
            /**
             * HEIGHT entries are dated at 9:00, the time of the 180.4 and 181.0 records; the other
             * types are dated at midnight.
             */
            val offset = if (c.stampedAtRecord) 9 * hour else 0L
            assertEquals(c.type.name, listOf(Date(day + offset), Date(day + dayMs + offset)), got.map { it.date })
            assertEquals(Environment.SAMSUNG_HEALTH.code, got[0].environmentCode)
        }
    }

    @Test
    fun weightSleepAndDailyTrend() {
        // The 7:00 record gives all three entries: 72.5 as a double, body fat mass 15.8 as 15L and
        // body fat 21.0 as 21L. The 8:00 record and the previous day's record are left out.
        put(WEIGHT, day + 7 * hour, "weight" to 72.5f, "body_fat_mass" to 15.8f, "body_fat" to 21.0f)
        put(WEIGHT, day + 8 * hour, "weight" to 99.0f, "body_fat_mass" to 1.0f, "body_fat" to 1.0f)
        put(WEIGHT, day - 2 * hour, "weight" to 88.0f, "body_fat_mass" to 1.0f, "body_fat" to 1.0f)
        val weight = daily(WEIGHT, 1)
        assertEquals(listOf(5020, 5024, 5025), weight.map { it.dataTypeCode })
        assertEquals(listOf<Any>(72.5, 15L, 21L), weight.map { value(it) })
        assertEquals(Date(day + 7 * hour), weight[0].date)

        // Three sessions: 1:00 to 7:30, 13:00 to 14:00, and 22:00 on the previous day to 1:00.
        HealthDataStore.putRecord(SLEEP.packageName, mapOf("start_time" to day + hour, "end_time" to day + 7 * hour + 1_800_000L))
        HealthDataStore.putRecord(SLEEP.packageName, mapOf("start_time" to day + 13 * hour, "end_time" to day + 14 * hour))
        HealthDataStore.putRecord(SLEEP.packageName, mapOf("start_time" to day - 2 * hour, "end_time" to day + hour))
        val sleep = daily(SLEEP, 1)
        // The daily values expected all come from the 13:00 to 14:00 session: 60 minutes, its
        // start and its end, dated at its end.
        assertEquals(listOf(2001, 2100, 2101), sleep.map { it.dataTypeCode })
        assertEquals(listOf<Any>(60L, Date(day + 13 * hour), Date(day + 14 * hour)), sleep.map { value(it) })
        assertEquals(Date(day + 14 * hour), sleep[0].date)
        val sleepEpochs = epochs(SLEEP, 1).single()
        // The sleep epochs list the 13:00 session before the 1:00 one, and the session that starts
        // the day before is absent.
        assertEquals(listOf(day + 13 * hour, day + hour), sleepEpochs.map { it.startDate.time })
        assertEquals(listOf(1112, 1112), sleepEpochs.map { it.dataTypeCode })
        assertEquals(listOf(true, true), sleepEpochs.map { it.booleanValue })

        val trend = STEP_DAILY_TREND.packageName
        // On day one, only the source_type -2 count of 8000 appears; the source_type 0 count of 5
        // is neither added nor listed.
        HealthDataStore.putRecord(trend, mapOf("day_time" to day, "source_type" to -2, "count" to 8000))
        HealthDataStore.putRecord(trend, mapOf("day_time" to day, "source_type" to 0, "count" to 5))
        HealthDataStore.putRecord(trend, mapOf("day_time" to day + dayMs, "source_type" to -2, "count" to 9000))
        val steps = daily(STEP_DAILY_TREND, 2)
        assertEquals(listOf<Any>(8000L, 9000L), steps.map { value(it) })
        assertEquals(listOf(Date(day), Date(day + dayMs)), steps.map { it.date })
        // Step trend entries carry 1000, the STEP_COUNT code, dated at their day_time midnight.
        assertEquals(listOf(1000, 1000), steps.map { it.dataTypeCode })
    }

    /** Two records on the day read, one on the next day; the callback runs once per day. */
    @Test
    fun epochReadersGiveOneEntryPerRecord() {
        data class Case(val type: HealthDataType, val property: String, val values: List<Any>, val code: Int, val category: DataCategory,
                        val expected: List<Any>, val endsAtRecordEnd: Boolean = false)
        // Single values are expected as follows. Heart rate 61.6 rounds to 62L. Floors stay whole.
        // OXYGEN_SATURATION, BODY_TEMPERATURE, HBA1C and BLOOD_GLUCOSE keep fractions such as 98.5
        // and 6.25.
        val cases = listOf(
            Case(HEART_RATE, "heart_rate", listOf(61.6, 70.0, 99.0), 3000, LONG, listOf(62L, 70L)),
            Case(FLOORS_CLIMBED, "floor", listOf(3, 2, 9), 1002, LONG, listOf(3L, 2L), endsAtRecordEnd = true),
            Case(OXYGEN_SATURATION, "spo2", listOf(97.0, 98.5, 90.0), 3002, DOUBLE, listOf(97.0, 98.5), endsAtRecordEnd = true),
            Case(BODY_TEMPERATURE, "temperature", listOf(36.5, 37.25, 40.0), 5040, DOUBLE, listOf(36.5, 37.25)),
            Case(HBA1C, "hba1c", listOf(5.5, 6.25, 9.0), 3303, DOUBLE, listOf(5.5, 6.25)),
            Case(BLOOD_GLUCOSE, "glucose", listOf(5.5, 7.25, 9.0), 3302, DOUBLE, listOf(5.5, 7.25)),
        )
        // The records stay in the store after the loop, so the final two-day BLOOD_GLUCOSE read
        // finds its case's three records again.
        for (c in cases) {
            listOf(day + 9 * hour, day + 10 * hour, day + dayMs + 9 * hour)
                .forEachIndexed { i, t -> put(c.type, t, c.property to c.values[i]) }
            val got = epochs(c.type, 1)
            assertEquals(c.type.name, 1, got.size)
            assertEquals(c.type.name, c.expected, got[0].map { value(it) })
            assertEquals(c.type.name, listOf(c.code, c.code), got[0].map { it.dataTypeCode })
            assertEquals(c.type.name, listOf(c.category.code, c.category.code), got[0].map { it.categoryCode })
            /**
             * FLOORS_CLIMBED and OXYGEN_SATURATION entries end with the five-minute record; the
             * others end one minute after their start.
             */
            val length = if (c.endsAtRecordEnd) 5 * 60_000L else 60_000L
            assertEquals(c.type.name, listOf(day + 9 * hour + length, day + 10 * hour + length), got[0].map { it.endDate!!.time })
        }
        // one call per day, the second day with its own record
        assertEquals(listOf(listOf(5.5, 7.25), listOf(9.0)), epochs(BLOOD_GLUCOSE, 2).map { d -> d.map { value(it) } })
    }

    @Test
    fun bloodPressureAndWaterEpochs() {
        // The record at day + 100 ms lies before from, yet it is read. The record two days later
        // lies outside the one day read.
        put(BLOOD_PRESSURE, day + 100, "pulse" to 70, "systolic" to 121.3f, "diastolic" to 80.0f)
        put(BLOOD_PRESSURE, day + 2 * dayMs, "pulse" to 99, "systolic" to 150.0f, "diastolic" to 99.0f)
        val bp = epochs(BLOOD_PRESSURE, 1).single()
        // Pulse takes 3000, the heart rate code, and the pressures become whole numbers: 121.3
        // gives 121L.
        assertEquals(listOf(3000, 3301, 3300), bp.map { it.dataTypeCode })
        assertEquals(listOf<Any>(70L, 121L, 80L), bp.map { value(it) })

        // 08:00:00.400 and 08:00:00.900 fall in one second and merge; 12:00 stays apart
        put(WATER_INTAKE, day + 8 * hour + 400, "amount" to 250.0f)
        put(WATER_INTAKE, day + 8 * hour + 900, "amount" to 200.0f)
        put(WATER_INTAKE, day + 12 * hour, "amount" to 300.0f)
        put(WATER_INTAKE, day + dayMs + hour, "amount" to 999.0f)
        val water = epochs(WATER_INTAKE, 1).single()
        assertEquals(listOf<Any>(450.0, 300.0), water.map { value(it) })
        // Each merged entry starts one second before its last record: 08:00:00.900 gives
        // 07:59:59.900, which is day + 8h - 100, and 12:00 gives 11:59:59.
        assertEquals(listOf(day + 8 * hour - 100, day + 12 * hour - 1000), water.map { it.startDate.time })
        assertEquals(listOf(5043, 5043), water.map { it.dataTypeCode })
    }

    @Test
    fun removeDuplicatesKeepsTheLargestValuePerSlot() {
        fun steps(start: Long, value: Double) =
            DataEntry.build("token", Date(start), Date(start + 60_000L), Environment.SAMSUNG_HEALTH, DataType(1000, DOUBLE), value)
        // Three entries share the midnight slot, and the 5.0 entry at the next minute stands
        // between the second and fourth.
        val list = mutableListOf(steps(day, 10.0), steps(day, 25.0), steps(day + 60_000L, 5.0), steps(day, 25.0))
        // 10 and 25 at midnight merge into 25, and 5 stays. The final 25, though in the midnight
        // slot again, is kept because the 5 lies between.
        assertEquals(listOf(25.0, 5.0, 25.0), SHealthResolver.removeDuplicates(list).map { it.doubleValue })
    }

    @Test
    fun entriesKeepTheValueInTheFieldOfTheirCategory() {
        val date = Date(day)
        // LONG drops the fraction (120.7 gives 120L), DOUBLE widens floats and ints (450.5f gives
        // 450.5, 3 gives 3.0), and OTHER stores no value.
        val cases = listOf(
            Triple(LONG, 120.7, 120L), Triple(LONG, 7, 7L), Triple(DOUBLE, 450.5f, 450.5), Triple(DOUBLE, 3, 3.0),
            Triple(BOOLEAN, true, true), Triple(DATE, date, date), Triple(STRING, "x", "x"), Triple(OTHER, 5, null),
        )
        for ((category, given, expected) in cases) {
            val type = DataType(42, category)
            val epoch = DataEntry.build("token", date, null, Environment.SAMSUNG_HEALTH, type, given)
            val daily = DailyEntry.create("token", date, Environment.SAMSUNG_HEALTH, type, given)
            for (e in listOf(listOf(epoch.longValue, epoch.doubleValue, epoch.booleanValue, epoch.dateValue, epoch.stringValue),
                             listOf(daily.longValue, daily.doubleValue, daily.booleanValue, daily.dateValue, daily.stringValue))) {
                // Exactly one field may be set and must hold the expected value; for OTHER, every
                // field must be null.
                assertEquals("$category $given", listOfNotNull(expected), e.filterNotNull())
            }
            // An epoch's category code must map back to its category through fromCode, and a
            // daily's must equal category.code.
            assertEquals(category, DataCategory.fromCode(epoch.categoryCode))
            assertEquals(category.code, daily.categoryCode)
        }
    }
}
