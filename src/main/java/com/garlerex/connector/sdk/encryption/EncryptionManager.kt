/*
 * Holds a single error code constant, ENCRYPTION_FAILED, with code -2.
 */
package com.garlerex.connector.sdk.encryption

object EncryptionManager {
    object Constants {
        enum class EncryptionError(val code: Int) {
            ENCRYPTION_FAILED(-2)
        }
    }
}
