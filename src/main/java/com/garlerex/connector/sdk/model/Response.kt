/*
 * Carries a success flag and message, with optional detail and numeric code.
 */
package com.garlerex.connector.sdk.model

class Response(
    val isSuccess: Boolean,
    val message: String?,
    val detail: String? = null,
    val code: Int? = null
)
