package keys

import com.garlerex.connector.sdk.network.Http

/** The app's keys, from the plain settings file (see Http). */
object CipherKeys {
    /** The client key for data the Dart side encrypts and decrypts. */
    fun getCipherKey(): String = Http.setting("cipherKey")

    /** The key encryptWithKey uses when no key is given. */
    fun getRandomKey(): String = Http.setting("randomKey")

    /** The key shared with the server. */
    fun key(): String = Http.encryptionKey()
}
