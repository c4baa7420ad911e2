package util.random

/**
 * Holds one [java.util.Random] per thread.
 */
internal class ImplStorage : ThreadLocal<Any?>() {
    override fun initialValue(): Any? = java.util.Random()
}
