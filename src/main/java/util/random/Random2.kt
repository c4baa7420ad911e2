package util.random

import java.io.Serializable

abstract class Random2 {
    abstract fun nextInt(): Int

    companion object Default : Random2(), Serializable {
        private val defaultImpl: Random2 = o8.b_2.a.b()

        override fun nextInt(): Int {
            return defaultImpl.nextInt()
        }
    }
}
