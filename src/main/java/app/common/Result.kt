package app.common

import java.io.Serializable

/**
 * Holds either a successful value or a [Failure].
 */
@JvmInline
value class Result<out T> @PublishedApi internal constructor(
    @PublishedApi internal val value: Any?
) : Serializable {

    /**
     * Any value other than a Failure counts as success, null included.
     */
    val isSuccess: Boolean get() = value !is Failure

    val isFailure: Boolean get() = value is Failure

    fun exceptionOrNull(): Throwable? = (value as? Failure)?.exception

    @PublishedApi
    internal companion object

    /**
     * Encapsulates a failure state.
     */
    internal class Failure(
        @JvmField val exception: Throwable
    ) : Serializable {

        /**
         * Compared by the wrapped exception's equality.
         */
        override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception

        override fun hashCode(): Int = exception.hashCode()

        override fun toString(): String = "Failure($exception)"
    }
}

/**
 * Returns the raw wrapper, typed Any, to be stored as a Result's value.
 */
fun failure(exception: Throwable): Any = Result.Failure(exception)

/**
 * Throws the held exception if this result is a failure.
 */
fun Result<*>.throwOnFailure() {
    if (value is Result.Failure) throw value.exception
}
