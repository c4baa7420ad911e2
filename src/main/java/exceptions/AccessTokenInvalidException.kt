package exceptions

/** Thrown where a call needs an access token and has none or an invalid one. */
class AccessTokenInvalidException(message: String = "Access token invalid") : Exception(message)
