/*
 * Tests HealthDataSync, which filters health entries and uploads them through DataSourceSync,
 * against a StudyServer, and the worker's resolver reading from the stub HealthDataStore. setUp
 * starts the server, points garlerex.baseUrl at it, initialises AuthPreferences and takes a server
 * token for alice; tearDown stops the server and clears the property. Tests build entries with
 * fixed times through epoch and daily, then check what the server recorded and the last-upload
 * times AuthPreferences keeps under keys such as com.samsung.health.heart_rate_timestamp_read, one
 * per data type and query type.
 */
package datasync

import androidx.work.ListenableWorker
import app.date.truncateToDay
import app.health.SHealthResolver
import app.health.work.SHealthDataResolver
import app.upload.DataSourceSync
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.model.Details
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import renbefen.HealthDataType
import server.StudyServer
import java.util.Date
import java.util.TimeZone

/** HealthDataSync's filters and last-upload keys, and its uploads through DataSourceSync to the server. */
@RunWith(RobolectricTestRunner::class)
class HealthDataSyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StudyServer
    private lateinit var token: String

    @Before
    fun setUp() {
        server = StudyServer.start(0)
        System.setProperty("garlerex.baseUrl", server.baseUrl())
        // The tests read the stored upload times straight from AuthPreferences, so it is
        // initialised before any sync runs.
        AuthPreferences.initialize(app)
        // Entries built below name alice as their user, matching the user this token belongs to.
        token = server.issueToken("alice")
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("garlerex.baseUrl")
    }

    /**
     * Each call builds a new HealthDataSync, so an upload time that a later instance sees comes
     * from AuthPreferences, not from the object.
     */
    private fun sync(accessToken: String) =
        HealthDataSync(DataSourceSync(app, Environment.SAMSUNG_HEALTH, accessToken, "study-app", "study-secret"))

    /**
     * All epoch entries share one fixed 60_000 ms window; only value and type vary, and the type
     * defaults to Epoch.code1000.
     */
    private fun epoch(value: Any?, type: com.garlerex.connector.sdk.model.data.DataType = Epoch.code1000) =
        DataEntry.build("alice", Date(1_700_000_000_000), Date(1_700_000_060_000), Environment.SAMSUNG_HEALTH, type, value,
            Details(Environment.SAMSUNG_HEALTH))

    private fun daily(value: Any?, type: com.garlerex.connector.sdk.model.data.DataType = Daily.code2001) =
        DailyEntry.create("alice", Date(1_700_000_000_000), Environment.SAMSUNG_HEALTH, type, value)

    @Test
    fun numericValuesMustBePositiveOtherKindsPass() {
        // Of five entries only 3.5 and the boolean remain: zero, negative and null values are
        // dropped, and the boolean passes with no double value, so the doubles read [3.5, null].
        val kept = HealthDataSync.filterEpoch(listOf(epoch(3.5), epoch(0.0), epoch(-1.0), epoch(null), epoch(true, Epoch.code1112)))
        assertEquals(listOf(3.5, null), kept.map { it.doubleValue })
        assertEquals(true, kept[1].booleanValue)
        // Likewise 12 and the Date entry remain, the Date with a null long value, while 0 and null
        // are dropped.
        val days = HealthDataSync.filterDaily(listOf(daily(12L), daily(0L), daily(null), daily(Date(5), Daily.code2100)))
        assertEquals(listOf(12L, null), days.map { it.longValue })
    }

    @Test
    fun epochUploadReachesTheServerAndStoresTheReadTime() {
        val sync = sync(token)
        val before = sync.getLastUploadTime(HealthDataType.HEART_RATE, HealthDataSync.QueryType.READ)
        // With nothing stored yet, the read time falls back to the start of the current day.
        assertEquals(truncateToDay(Date()), before)
        // Taken before the upload, so the stored read time must be at or after it.
        val start = System.currentTimeMillis()

        assertTrue(sync.uploadEpoch(HealthDataType.HEART_RATE, listOf(epoch(72.0), epoch(0.0), epoch(null, Epoch.codeMinus1))))

        // the zero is filtered out by HealthDataSync, the -1 type skipped by the uploader
        assertEquals(1, server.epochValues.size)
        val item = server.epochValues[0]
        assertEquals("alice", item["user"].asString)
        assertEquals("SAMSUNG_HEALTH", item["dataSource"].asString)
        // Epoch.code1000 arrives as dynamicValueType 1000, and the details carry the environment
        // name as generation.
        assertEquals(1000, item["dynamicValueType"].asInt)
        assertEquals(72.0, item["value"].asDouble, 0.0)
        assertEquals("SAMSUNG_HEALTH", item["details"].asJsonObject["generation"].asString)
        assertTrue(item.has("startTimestamp") && item.has("endTimestamp"))
        // An epoch upload stores only the read key; the aggregate key stays at the default 0.
        assertTrue(AuthPreferences.get("com.samsung.health.heart_rate_timestamp_read", 0L) >= start)
        assertEquals(0L, AuthPreferences.get("com.samsung.health.heart_rate_timestamp_aggregate", 0L))
    }

    @Test
    fun dailyUploadReachesTheServerAndStoresTheAggregateTime() {
        val start = System.currentTimeMillis()
        assertTrue(sync(token).uploadDaily(HealthDataType.STEP_COUNT, listOf(daily(8421L)), HealthDataSync.QueryType.AGGREGATE))

        val item = server.dailyValues.single()
        assertEquals("alice", item["user"].asString)
        assertEquals(2001, item["dailyDynamicValueType"].asInt)
        assertEquals(8421L, item["value"].asLong)
        // A Long value is sent with valueType LONG and a yyyy-MM-dd day, plus a timezone offset in
        // the details.
        assertEquals("LONG", item["valueType"].asString)
        assertTrue(item["day"].asString.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        assertTrue(item["details"].asJsonObject.has("timezoneOffset"))
        // A fresh instance still finds the aggregate time, which shows it was stored through
        // AuthPreferences.
        val stored = sync(token).getLastUploadTime(HealthDataType.STEP_COUNT, HealthDataSync.QueryType.AGGREGATE)
        assertTrue(stored.time >= start)
    }

    @Test
    fun aRefusedUploadGivesFalseAndKeepsTheLastUploadTime() {
        val sync = sync("not-a-token")
        // The server refuses the unknown token, so both uploads give false and nothing reaches it.
        assertFalse(sync.uploadEpoch(HealthDataType.HEART_RATE, listOf(epoch(60.0))))
        assertFalse(sync.uploadDaily(HealthDataType.HEART_RATE, listOf(daily(60L)), HealthDataSync.QueryType.AGGREGATE))
        // nothing left after filtering counts as a failure too, without a request
        assertFalse(sync(token).uploadEpoch(HealthDataType.HEART_RATE, listOf(epoch(0.0))))
        assertTrue(server.epochValues.isEmpty() && server.dailyValues.isEmpty())
        // The read key stays at 0, so a failed or empty upload leaves the last upload time unset.
        assertEquals(0L, AuthPreferences.get("com.samsung.health.heart_rate_timestamp_read", 0L))
    }

    @Test
    fun theWorkersResolverReadsTheDayAndUploadsDailyAndEpochValues() {
        // The stub's records are kept statically, so earlier data is cleared before this test adds
        // its own.
        HealthDataStore.clear()
        // The later of one minute past midnight and 30 minutes ago, so both one-minute records
        // start on the current day.
        val first = maxOf(truncateToDay(Date()).time + 60_000, System.currentTimeMillis() - 30 * 60_000)
        for ((i, bpm) in listOf(70.0, 80.0).withIndex()) {
            val start = first + i * 60_000
            // time_offset is the default zone's offset at that start, so start_time plus offset
            // gives the local time that the stub's day range and day grouping use.
            HealthDataStore.putRecord("com.samsung.health.heart_rate", mapOf("heart_rate" to bpm, "start_time" to start,
                "end_time" to start + 60_000, "time_offset" to TimeZone.getDefault().getOffset(start).toLong()))
        }
        val store = HealthDataStore(app, object : HealthDataStore.ConnectionListener {
            override fun onConnected() {}
            override fun onConnectionFailed(error: HealthConnectionErrorResult?) {}
            override fun onDisconnected() {}
        }).apply { connectService(2000) }

        val result = runBlocking {
            SHealthDataResolver(HealthDataType.HEART_RATE, SHealthResolver(token, store), sync(token)).resolveData()
        }

        assertEquals(ListenableWorker.Result.success(), result)
        // The daily value is the average of the two records, (70 + 80) / 2 = 75, sent as a Long.
        assertEquals(listOf(75L), server.dailyValues.map { it["value"].asLong })
        // Sorted because the order in which the epoch values arrive is not fixed.
        assertEquals(listOf(70L, 80L), server.epochValues.map { it["value"].asLong }.sorted())
        assertTrue((server.dailyValues + server.epochValues).all { it["user"].asString == "alice" })
    }
}
