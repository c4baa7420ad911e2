package com.garlerex.connector.sdk.model.data

/**
 * The kind of value an entry carries; OTHER carries none.
 */
enum class DataCategory(val code: Int) {
    LONG(1), DOUBLE(2), BOOLEAN(3), DATE(4), STRING(5), OTHER(0);

    companion object {
        fun fromCode(code: Int): DataCategory = entries.first { it.code == code }
    }
}
