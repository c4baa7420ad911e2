package util.random

/**
 * A [Random2] that draws its numbers from a platform [java.util.Random].
 */
abstract class RandomProvider : Random2() {
    abstract val random: java.util.Random

    override fun nextInt(): Int = random.nextInt()
}
