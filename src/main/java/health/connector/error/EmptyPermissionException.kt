package health.connector.error

/**
 * Raised when the permission request returns no result.
 */
class EmptyPermissionException(message: String) : ConnectorException(message)
