package renbefen

/**
 * The types the app registers with the connector and asks permission for.
 */
object DataTypeProvider {
    fun all(): List<HealthDataType> = HealthDataType.values().toList()
}
