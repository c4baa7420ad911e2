package app.errors

import java.lang.reflect.Method
import util.random.Random2
import util.random.ThreadLocalRandomProvider

/**
 * Platform helpers: adding suppressed exceptions and creating the default random source.
 *
 */
open class SuppressedExceptions {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {

        AddSuppressedHolder.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): Random2 {
        return ThreadLocalRandomProvider()
    }

    // Looks up Throwable.addSuppressed(Throwable) by reflection; null where the platform lacks it.
    private object AddSuppressedHolder {

        @JvmField
        val addSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            throwableMethods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
