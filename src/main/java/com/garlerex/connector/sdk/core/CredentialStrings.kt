package com.garlerex.connector.sdk.core

import app.date.CipherUtils
import com.garlerex.connector.sdk.encryption.KeyStoreManager
import com.garlerex.connector.util.StringDecryptor

/**
 * Provides access to decoded strings.
 * Strings are decrypted at runtime with the key store's key.
 */
object CredentialStrings {
    val apiKey: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedApiKey, KeyStoreManager.keyAlgorithm
    )!!
    val apiSecret: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedApiSecret, KeyStoreManager.keyAlgorithm
    )!!
    val baseUrl: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedBaseUrl, KeyStoreManager.keyAlgorithm
    )!!
    val clientId: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedClientId, KeyStoreManager.keyAlgorithm
    )!!
    val appId: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedAppId, KeyStoreManager.keyAlgorithm
    )!!
    val tenantId: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedTenantId, KeyStoreManager.keyAlgorithm
    )!!
    val endpointUrl: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedEndpointUrl, KeyStoreManager.keyAlgorithm
    )!!
    val cipherKey: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedCipherKey, KeyStoreManager.keyAlgorithm
    )!!
    val saltValue: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedSaltValue, KeyStoreManager.keyAlgorithm
    )!!
    val passphrase: String get() = CipherUtils.decrypt(
        StringDecryptor.encryptedPassphrase, KeyStoreManager.keyAlgorithm
    )!!
    val defaultLocale: String get() = StringDecryptor.defaultLocale

}
