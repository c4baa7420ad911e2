package com.garlerex.connector.sdk.model.data

/**
 * A value type: its code and the category of its values.
 */
data class DataType(val code: Int, val category: DataCategory)
