/*
 * Drives the core_sdk Flutter channel through CoreSdkPlugin on a Robolectric engine, against a
 * StudyServer that each test starts and points garlerex.baseUrl at before any call. Each test
 * sends a method call with the study app credentials through the host call helper and checks the
 * Reply: an encrypt that the client key reverses, the server's source list, and the codes and
 * messages for missing arguments.
 */
package coresdk

import app.date.CipherUtils
import coresdk.plugin.CoreSdkPlugin
import keys.CipherKeys
import host.call
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StudyServer

@RunWith(RobolectricTestRunner::class)
class CoreSdkPluginTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { it.plugins.add(CoreSdkPlugin()) }
    private val app = mapOf("appId" to "study-app", "appSecret" to "study-secret")
    private lateinit var server: StudyServer

    @Before
    fun startServer() {
        server = StudyServer.start(0)
        // Set before any channel call and cleared in stopServer, so each test reaches only the
        // server it started.
        System.setProperty("garlerex.baseUrl", server.baseUrl())
    }

    @After
    fun stopServer() {
        System.clearProperty("garlerex.baseUrl")
        server.stop()
    }

    @Test
    fun encryptsThePartnerUserIdWithTheClientKey() {
        val reply = engine.call("core_sdk", "encrypt", app + ("partnerUserId" to "partner-7"))!!
        assertEquals("success", reply.kind)
        // Decrypting with CipherKeys.getCipherKey() must give back the plain id, so the plugin
        // encrypts with that same key.
        assertEquals("partner-7", CipherUtils.decrypt(reply.value as String, CipherKeys.getCipherKey()))
    }

    @Test
    fun listsTheSourcesTheServerOffers() {
        val reply = engine.call("core_sdk", "getSourcesInformation", app)!!
        assertEquals("success", reply.kind)
        // The reply compares equal to plain Kotlin lists and maps, so the sources reach the Dart
        // side as a list of maps with an Int id.
        assertEquals(listOf(mapOf("id" to 1, "name" to "Samsung Health",
            "logo" to "http://127.0.0.1:8787/logos/samsung-health.png")), reply.value)
    }

    @Test
    fun refusesCallsThatLackARequiredArgument() {
        val noSecret = engine.call("core_sdk", "encrypt", mapOf("appId" to "study-app", "partnerUserId" to "p"))!!
        assertEquals("Empty credentials", noSecret.code)

        // Each method reports a missing argument its own way: encrypt through the code,
        // uploadConstantValue through the message and a userMessage in the details map,
        // uploadDailyDynamicValue through code -1.
        val noValue = engine.call("core_sdk", "uploadConstantValue", app + ("type" to "1000"))!!
        assertEquals("UploadConstantValue", noValue.message)
        assertEquals("Please be sure to provide appropriate type and value", (noValue.details as Map<*, *>)["userMessage"])

        for (missing in listOf("type", "value", "day")) {
            // Subtracting a key removes it from the full set; for "day" the call carries appId,
            // appSecret, type 1000 and value 12 only.
            val args = app + mapOf("type" to "1000", "value" to "12", "day" to "86400000") - missing
            val reply = engine.call("core_sdk", "uploadDailyDynamicValue", args)!!
            assertEquals("-1", reply.code)
            assertEquals("UploadDailyDynamicValue", reply.message)
        }
    }
}
