/*
 * Checks, on an engine with the generated plugins registered, that module_commons and
 * module_apple_health each answer getPlatformVersion with "Android " plus the Robolectric build's
 * release, and that an unknown method on either channel comes back as notImplemented, not as an
 * error or no reply.
 */
package host

import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlatformVersionTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { GeneratedPluginRegistrant.registerWith(it) }

    @Test
    fun bothChannelsAnswerThePlatformVersion() {
        for (channel in listOf("module_commons", "module_apple_health")) {
            val reply = engine.call(channel, "getPlatformVersion")!!
            assertEquals("success", reply.kind)
            assertEquals("Android ${Build.VERSION.RELEASE}", reply.value)
        }
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", engine.call("module_commons", "getBatteryLevel")!!.kind)
        assertEquals("notImplemented", engine.call("module_apple_health", "readSteps")!!.kind)
    }
}
