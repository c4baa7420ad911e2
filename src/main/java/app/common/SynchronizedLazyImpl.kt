/*
 * Computes a value once on first read and caches it using double-checked locking: the volatile
 * read skips locking once the value is set, and the lock serializes the first initialization.
 */
package app.common

import java.io.Serializable

/**
 * This sentinel differs from every real value, so a computed null still counts as initialized.
 */
private object UNINITIALIZED_VALUE

internal class SynchronizedLazyImpl<out T>(
    initializer: () -> T,
    lock: Any? = null
) : Lazy<T>, Serializable {

    private var initializer: (() -> T)? = initializer

    @Volatile
    private var cachedValue: Any? = UNINITIALIZED_VALUE

    private val lock = lock ?: this

    override fun isInitialized(): Boolean = cachedValue !== UNINITIALIZED_VALUE

    override val value: T
        get() {
            val v1 = cachedValue
            if (v1 !== UNINITIALIZED_VALUE) {
                @Suppress("UNCHECKED_CAST")
                return v1 as T
            }

            return synchronized(lock) {
                // The value is checked again under the lock because another thread may have stored
                // it meanwhile.
                val v2 = cachedValue
                if (v2 !== UNINITIALIZED_VALUE) {
                    @Suppress("UNCHECKED_CAST") (v2 as T)
                } else {
                    val typedValue = initializer!!()
                    cachedValue = typedValue
                    initializer = null
                    typedValue
                }
            }
        }

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
