package app.common


/**
 * Creates a new [Lazy] whose value is computed by [initializer] on first access.
 *
 * The created instance of [Lazy] by this function is thread-safe.
 */
fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
