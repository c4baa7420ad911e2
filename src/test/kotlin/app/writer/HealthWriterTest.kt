/*
 * Runs SHealthWorkScheduler on WorkManager under Robolectric, and HealthWriter against a
 * StudyServer whose URL is set as garlerex.baseUrl. Http.setting reads that property before the
 * properties file. The first test checks that ensureScheduled keeps one unfinished unique work per
 * type and that cancelRecurringWork cancels it. The second checks that write schedules work and
 * registers the Samsung Health source with the server, and that stop undoes both. The server calls
 * and cancellation finish later, so waitFor polls for them.
 */
package app.writer

import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.health.work.SHealthWorkScheduler
import app.upload.DataSourceSync
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.core.Environment
import com.samsung.android.sdk.healthdata.HealthDataStore
import datasync.HealthDataSync
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import renbefen.HealthDataType
import server.StudyServer

/** SHealthWorkScheduler on the real WorkManager, and HealthWriter starting and stopping the sync. */
@RunWith(RobolectricTestRunner::class)
class HealthWriterTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StudyServer
    /**
     * Unique work names and tags are this prefix followed by the type's packageName.
     */
    private val prefix = "datenspendeSHealthSyncWorkSHealthSyncDataManager"

    @Before
    fun setUp() {
        server = StudyServer.start(0)
        System.setProperty("garlerex.baseUrl", server.baseUrl())
        AuthPreferences.initialize(app)
    }

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property makes later tests read baseUrl from the properties file again.
        System.clearProperty("garlerex.baseUrl")
    }

    /**
     * This returns every work enqueued under the type's unique name, finished ones included, so
     * callers filter by state.
     */
    private fun works(type: HealthDataType): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(prefix + type.packageName).get()

    /**
     * Polls for up to ten seconds, idling the main looper between checks so posted tasks run; the
     * final assertTrue fails if the condition never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun periodicWorkIsReplacedOnFirstCallAndVersionChangeThenKept() {
        val scheduler = SHealthWorkScheduler(app)
        val type = HealthDataType.WEIGHT.packageName
        scheduler.ensureScheduled(type)
        val first = works(HealthDataType.WEIGHT).single { !it.state.isFinished }
        assertTrue(first.tags.contains(prefix + type))
        scheduler.ensureScheduled(type) // replaced within 61 minutes only because no version is stored yet
        val second = works(HealthDataType.WEIGHT).single { !it.state.isFinished }
        // A new id shows that the second call replaced the work instead of keeping it.
        assertNotEquals(first.id, second.id)
        scheduler.ensureScheduled(type)
        // On the third call the id stays the second one's, so the work is kept.
        assertEquals(second.id, works(HealthDataType.WEIGHT).single { !it.state.isFinished }.id)

        // The cancel operation is awaited through result.get() before the states are read.
        scheduler.cancelRecurringWork().result.get()
        assertTrue(works(HealthDataType.WEIGHT).all { it.state == WorkInfo.State.CANCELLED })
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(prefix + type).get().all { it.state.isFinished })
    }

    @Test
    fun writeSchedulesAndRegistersStopCancelsAndDeregisters() {
        val sync = HealthDataSync(DataSourceSync(app, Environment.SAMSUNG_HEALTH, server.issueToken("bob"), "study-app", "study-secret"))
        val writer = HealthWriter(app, HealthDataStore(app, null), sync)
        // A new writer reports disabled before any write.
        assertFalse(writer.isEnabled())

        writer.write(listOf(HealthDataType.HEART_RATE, HealthDataType.SLEEP))
        // The enabled state outlives the instance: a second writer with its own store also reports
        // enabled.
        assertTrue(HealthWriter(app, HealthDataStore(app, null), sync).isEnabled())
        assertEquals(1, works(HealthDataType.HEART_RATE).count { !it.state.isFinished })
        assertEquals(1, works(HealthDataType.SLEEP).count { !it.state.isFinished })
        // BODY_FAT was not written, so it has no unfinished work.
        assertTrue(works(HealthDataType.BODY_FAT).none { !it.state.isFinished })
        // Registration reaches the server asynchronously, so the test waits for bob's
        // SAMSUNG_HEALTH entry.
        waitFor { server.connectedSources["bob"]?.containsKey("SAMSUNG_HEALTH") == true }

        val stopper = HealthWriter(app, HealthDataStore(app, null), sync) // a writer that never wrote
        stopper.stop()
        // A stop on a different writer disables the first one too, so the switch is shared, not
        // held per instance.
        assertFalse(writer.isEnabled())
        waitFor { works(HealthDataType.HEART_RATE).all { it.state == WorkInfo.State.CANCELLED } }
        waitFor { server.connectedSources["bob"]?.isEmpty() == true }
    }
}
