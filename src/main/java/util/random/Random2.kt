/*
 * Random2 declares nextInt, and its companion Default forwards every call to one strategy created
 * once by SuppressedExceptions.
 */
package util.random

import app.errors.SuppressedExceptions
import java.io.Serializable

abstract class Random2 {
    abstract fun nextInt(): Int

    companion object Default : Random2(), Serializable {
        private val defaultImpl: Random2 = SuppressedExceptions().createStrategy()

        override fun nextInt(): Int {
            return defaultImpl.nextInt()
        }
    }
}
