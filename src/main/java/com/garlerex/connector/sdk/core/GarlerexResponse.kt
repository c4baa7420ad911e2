package com.garlerex.connector.sdk.core

/**
 * Generic wrapper for SDK operations that can succeed with data or fail with error.
 */
class GarlerexResponse<T>(
    val data: T? = null,
    val error: GarlerexError? = null
)
