/*
 * Builds Handlers for a looper, asynchronous where the platform allows, and at object
 * initialization tries to wrap a main-looper one in a coroutine dispatcher.
 */
package mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainHandlerFactory {
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return when {
            // With async requested on API 28+, the static createAsync is called. On API 16–27, the
            // three-argument constructor is used with a null callback and async true. Only a
            // missing constructor falls back to a plain Handler; other reflection exceptions
            // propagate.
            async && Build.VERSION.SDK_INT >= 16 -> {
                when {
                    // Async handlers are created via reflection; older versions fall back to a plain handler
                    Build.VERSION.SDK_INT >= 28 -> Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
                    else -> {
                        val ctor = try {
                            Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.java)
                        } catch (t: NoSuchMethodException) {
                            return Handler(looper)
                        }
                        ctor.newInstance(looper, null, true)
                    }
                }
            }
            else -> Handler(looper)
        }
    }

    @Volatile
    private var choreographer : Choreographer? = null

    init {
        runCatching { createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }.getOrNull()
    }
}
