package app.common

import java.io.Serializable

/**
 * Data class that represents a pair of values.
 *
 * @property first First value of the pair.
 * @property second Second value of the pair.
 */
data class Pair<out A, out B>(
    val first: A,
    val second: B
) : Serializable {

    /**
     * Prints as "(first, second)" instead of the data-class default format.
     */
    override fun toString(): String = "($first, $second)"
}
