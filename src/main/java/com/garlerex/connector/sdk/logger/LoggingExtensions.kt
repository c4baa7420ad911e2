package com.garlerex.connector.sdk.logger

/**
 * The receiver's simple class name, used as a log tag.
 */
val Any.TAG: String
    get() = javaClass.simpleName
