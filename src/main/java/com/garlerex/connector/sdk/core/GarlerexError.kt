package com.garlerex.connector.sdk.core

/**
 * Represents an error from a SDK operation.
 */
class GarlerexError(
    val code: Int,
    val errorCode: Int? = null,
    val message: String? = null,
    val description: String? = null,
    val details: String? = null
)
