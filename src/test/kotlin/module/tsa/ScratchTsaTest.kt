package module.tsa

import app.date.CipherUtils
import host.call
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import keys.CipherKeys
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StudyServer

@RunWith(RobolectricTestRunner::class)
class ScratchTsaTest {
    @Test
    fun explore() {
        val server = StudyServer.start(0); System.setProperty("garlerex.baseUrl", server.baseUrl())
        val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { GeneratedPluginRegistrant.registerWith(it) }
        val base = mapOf("appId" to "study-app", "appSecret" to "study-secret")
        try { app.garlerex.GarlerexClient(RuntimeEnvironment.getApplication(), "study-app", "study-secret").loginWithPin("alice", CipherUtils.encrypt("1234", CipherKeys.getCipherKey())!!, false) } catch (t: Throwable) { println("SCRATCH " + t.stackTraceToString().lines().take(14).joinToString("\nSCRATCH ")) }
        for ((m, a) in listOf("login" to mapOf("userId" to "alice", "pin" to CipherUtils.encrypt("1234", CipherKeys.getCipherKey())),
                "register" to mapOf("userId" to "dave", "pin" to CipherUtils.encrypt("1", CipherKeys.getCipherKey())),
                "getUserInformation" to mapOf(), "uploadUserInformation" to mapOf("height" to "170"), "getUserConfiguration" to mapOf(),
                "updateUserConfiguration" to mapOf("answerTime" to "1", "reminderTime" to "2", "timeZone" to "UTC"), "updateUserDevice" to mapOf("hmsPushToken" to "x"))) {
            val r = engine.call("module_tsa", m, base + a)
            println("SCRATCH $m -> ${r?.kind} ${r?.value} ${r?.code} ${r?.message} ${r?.details}")
        }
        println("SCRATCH users ${server.users}")
        server.stop()
    }
}
