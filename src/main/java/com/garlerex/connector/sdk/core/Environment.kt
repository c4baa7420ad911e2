package com.garlerex.connector.sdk.core

/**
 * The data source an entry comes from. Its name is what the server receives; its code is kept in
 * the entries.
 */
enum class Environment(val code: Int) {
    SAMSUNG_HEALTH(1);

    fun getName(): String = name

    companion object {
        fun fromCode(code: Int): Environment = entries.first { it.code == code }
    }
}
