package health.connector.error

/**
 * Raised when the Samsung Health service cannot be used.
 */
open class ConnectorException(message: String? = null) : Exception(message)
