package health.connector

/**
 * Receives the outcome of connecting to Samsung Health and of the permission request.
 */
interface AuthCallback {
    fun onError(e: Exception)

    fun onAuthorized(success: Boolean)

    fun onFailure(e: String)
}
