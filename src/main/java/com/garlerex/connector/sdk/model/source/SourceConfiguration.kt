package com.garlerex.connector.sdk.model.source

/**
 * The device a data source runs on, as sent to the server: its name, the source's id and an
 * optional configuration.
 */
class SourceConfiguration(
    private val deviceName: String,
    private val dataSource: Int,
    private val configuration: Map<String, Any?>? = null
) {
    fun getDeviceName(): String = deviceName

    fun getDataSource(): Int = dataSource

    fun getConfiguration(): Map<String, Any?>? = configuration
}
