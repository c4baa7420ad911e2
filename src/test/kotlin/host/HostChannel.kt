package host

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper

/** What the Dart side got back for one call: "success", "error" or "notImplemented", or null for no reply. */
class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null, val details: Any? = null)

/** Sends a call through the engine's channel as the Dart side would, and waits for its reply. */
fun FlutterEngine.call(channel: String, method: String, arguments: Map<String, Any?>? = null, waitMillis: Long = 20000): Reply? {
    var reply: Reply? = null
    dartExecutor.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { reply = Reply("success", result) }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            reply = Reply("error", code = errorCode, message = errorMessage, details = errorDetails)
        }
        override fun notImplemented() { reply = Reply("notImplemented") }
    })
    val end = System.currentTimeMillis() + waitMillis
    while (reply == null && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    return reply
}
