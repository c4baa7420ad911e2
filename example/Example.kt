package example

import com.garlerex.studyapp.MainActivity
import host.Reply
import host.call
import io.flutter.embedding.engine.FlutterEngine
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StudyServer
import java.io.File
import java.net.URI
import java.util.Properties

/**
 * The README's example: the Dart side of the app and no more. It starts the study server stand-in where the
 * settings file points, lets Robolectric start the app (App from the manifest, then MainActivity, whose
 * FlutterActivity creates the engine and registers the plug-ins), then sends each call of the file named by
 * -Dcalls (one a line: `channel method {json arguments}`) through the engine and prints the reply.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val settings = Properties().apply { File("src/main/resources/garlerex.properties").inputStream().use { load(it) } }
        val server = StudyServer.start(URI.create(settings.getProperty("baseUrl")).port)
        println("study server stand-in on ${server.baseUrl()}")
        val activity = Robolectric.buildActivity(MainActivity::class.java)
        try {
            activity.setup()
            println("MainActivity started")
        } catch (e: Throwable) {
            val cause = generateSequence(e) { it.cause }.last()
            println("MainActivity's creation stopped: $e, caused by $cause")
            cause.stackTrace.take(6).forEach { println("    at $it") }
        }
        val engine: FlutterEngine = activity.get().flutterEngine ?: error("the host created no engine")
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            val parts = line.trim().split(Regex("\\s+"), 3)
            val arguments = parts.getOrNull(2)?.let { toValue(JSONObject(it)) } as Map<String, Any?>?
            val reply = try {
                engine.call(parts[0], parts[1], arguments)
            } catch (e: Throwable) {
                Reply("threw", e)
            }
            println("${parts[0]} ${parts[1]} -> " + when (reply?.kind) {
                null -> "no reply"
                "threw" -> "no reply (the handler threw ${reply.value})"
                "notImplemented" -> "notImplemented"
                "error" -> "error ${reply.code} ${reply.message} ${show(reply.details)}"
                else -> "${reply.kind} ${show(reply.value)}"
            })
        }
        server.stop()
    }

    /** A JSON value as the Flutter codec hands it to a plug-in: Map, List, String, Int, Long, Double, Boolean, null. */
    private fun toValue(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    private fun show(value: Any?): String = when (value) {
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        else -> value.toString()
    }
}
