package com.garlerex.connector.sdk.model

import com.garlerex.connector.sdk.core.Environment

/**
 * Extra facts sent along with a value; generation names the source that wrote it.
 */
data class Details(val generation: Environment? = null)
