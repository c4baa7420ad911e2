package com.garlerex.connector.sdk.util

/**
 * The switch that turns the connector's stored-credential work off; it is on unless [disabled] is set.
 */
object ConnectivityChecker {
    @Volatile
    @JvmStatic
    var disabled: Boolean = false

    fun isDisabled(): Boolean = disabled
}
