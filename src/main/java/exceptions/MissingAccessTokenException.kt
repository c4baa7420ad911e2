package exceptions

/** Thrown when a call runs before the SDK has been initialized. */
class MissingAccessTokenException(message: String = "SDK not initialized") : Exception(message)
