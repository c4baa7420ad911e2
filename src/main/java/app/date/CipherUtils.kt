/*
 * Both directions must keep the same transformation, key hashing and 16-byte IV prefix, or tokens
 * written earlier stop decrypting. Any failure, including null input, yields null rather than an
 * exception.
 */
package app.date

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Text encryption shared by the app and the study server: AES/CBC/PKCS5Padding with the SHA-256 of the key
 * string, a random IV before the cipher text, Base64 without line breaks. Returns null where it cannot.
 */
object CipherUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private const val IV_SIZE = 16

    /**
     * Hashing turns a key string of any length into 32 bytes, so AES-256 is used whatever the key.
     */
    private fun secretKey(key: String) =
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8)), "AES")

    fun encrypt(text: String?, key: String?): String? {
        if (text == null || key == null) return null
        return try {
            // A fresh IV on each call gives the same text and key a different token every time.
            val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), IvParameterSpec(iv))
            Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            null
        }
    }

    fun decrypt(text: String?, key: String?): String? {
        if (text == null || key == null) return null
        return try {
            val bytes = Base64.getDecoder().decode(text)
            // A token of 16 bytes or fewer holds no cipher text, so it is refused before the
            // cipher sees it.
            if (bytes.size <= IV_SIZE) return null
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), IvParameterSpec(bytes, 0, IV_SIZE))
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    fun parseDate(text: String?, pattern: String): Date? {
        if (text == null) return null
        return try {
            // Locale.US keeps month and day names parsing alike on any device locale; a parse
            // failure is caught and gives null.
            SimpleDateFormat(pattern, Locale.US).parse(text)
        } catch (e: Exception) {
            null
        }
    }
}
