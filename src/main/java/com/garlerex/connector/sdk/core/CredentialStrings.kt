/*
 * Exposes ten configuration values as computed properties, each decrypted on every read by passing
 * one StringDecryptor.INSTANCE string and KeyStoreManager.getKeyAlgorithm() to
 * CipherUtils.decrypt; defaultLocale is returned without decryption.
 */
package com.garlerex.connector.sdk.core

import app.date.CipherUtils
import com.garlerex.connector.sdk.encryption.KeyStoreManager
import com.garlerex.connector.util.StringDecryptor

/**
 * Provides access to decoded strings.
 * Strings are decrypted at runtime with the key store's key.
 */
object CredentialStrings {
    /**
     * Nothing is cached, so every read repeats the decrypt call, and the !! turns a null result
     * into a NullPointerException for the caller instead of returning null.
     */
    val apiKey: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString1, KeyStoreManager.getKeyAlgorithm()
    )!!
    val apiSecret: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString2, KeyStoreManager.getKeyAlgorithm()
    )!!
    val baseUrl: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString3, KeyStoreManager.getKeyAlgorithm()
    )!!
    val clientId: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString4, KeyStoreManager.getKeyAlgorithm()
    )!!
    val appId: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString5, KeyStoreManager.getKeyAlgorithm()
    )!!
    val tenantId: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString6, KeyStoreManager.getKeyAlgorithm()
    )!!
    val endpointUrl: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString7, KeyStoreManager.getKeyAlgorithm()
    )!!
    /**
     * Every getter uses the same getKeyAlgorithm result as its key, so a change to that key source
     * affects all ten values together.
     */
    val cipherKey: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString8, KeyStoreManager.getKeyAlgorithm()
    )!!
    val saltValue: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString9, KeyStoreManager.getKeyAlgorithm()
    )!!
    val passphrase: String get() = CipherUtils.decrypt(
        StringDecryptor.INSTANCE.decodedString10, KeyStoreManager.getKeyAlgorithm()
    )!!
    /**
     * Unlike the others, this value bypasses CipherUtils and is read straight from
     * StringDecryptor.
     */
    val defaultLocale: String get() = StringDecryptor.INSTANCE.decodedString11

}
