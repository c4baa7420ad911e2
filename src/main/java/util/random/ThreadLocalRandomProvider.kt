/*
 * Supplies random from a ThreadLocal, so each thread reads its own stored value, cast to Random.
 */
package util.random

import java.util.Random

class ThreadLocalRandomProvider : RandomProvider() {
    private val implStorage: ThreadLocal<Any?> = ImplStorage()

    override val random
        get() = implStorage.get() as Random
}
