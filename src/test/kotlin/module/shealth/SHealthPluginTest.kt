/*
 * Builds an engine with only SHealthPlugin: with no activity attached, isActive fails with error
 * code ModuleShealthPlugin, and once a bare Robolectric activity is attached, an unknown method
 * comes back as notImplemented.
 */
package module.shealth

import android.app.Activity
import host.call
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Calls that module_shealth cannot serve are answered, not left pending. */
@RunWith(RobolectricTestRunner::class)
class SHealthPluginTest {
    @Test
    fun answersWithoutAnActivityAndForAnUnknownMethod() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication()).also { it.plugins.add(SHealthPlugin()) }
        val noActivity = engine.call("module_shealth", "isActive")!!
        assertEquals("error" to "ModuleShealthPlugin", noActivity.kind to noActivity.code)

        engine.plugins.attachToActivity(Robolectric.buildActivity(Activity::class.java).get())
        assertEquals("notImplemented", engine.call("module_shealth", "syncNow")!!.kind)
    }
}
