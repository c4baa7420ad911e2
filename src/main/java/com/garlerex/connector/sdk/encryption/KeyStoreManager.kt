/*
 * Manages the SDK's key material: a key store entry, plus two 256-bit secret keys kept
 * Base64-encoded in an AuthStorage preference file. initialize (or getOrCreatePrefs once
 * appContext is set) builds the storage, loads the key store and creates a key pair under keyAlias
 * if that alias is absent. generateStoredKey and storeNewKeys then fill the two key entries, and
 * the load and read methods join both stored keys into one byte array. Every key name, algorithm
 * and message string comes from one of the two table-driven decoders at the top, which hold locks
 * on shared state while they work.
 */
package com.garlerex.connector.sdk.encryption

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.garlerex.connector.sdk.auth.AuthStorage
import com.garlerex.connector.sdk.auth.EncryptedPrefsReader
import com.garlerex.connector.sdk.core.CredentialStrings
import com.garlerex.connector.sdk.logger.Logger
import h1.CipherState
import h1.DecoderState
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The lint suppression covers appContext; initialize stores the application context there rather
 * than the caller's context, so no shorter-lived context is held by this singleton.
 */
@SuppressLint("StaticFieldLeak")
object KeyStoreManager {

    // Tables used by the string decoders below
    private var alphabet: CharArray = charArrayOf()
    /**
     * The grid width used by handlePlayfairException; with '\b' its code is 8, so a char code
     * splits into row = code / 8 and column = code % 8.
     */
    private var radix: Char = '\b'
    /**
     * Looked up by handlePlayfairException2; each entry's code minus substitutionOffset becomes
     * one output char.
     */
    private var substitutionTable: CharArray = charArrayOf()
    private var substitutionOffset: Int = 92
    /**
     * This flag and useByteInput choose the input branch in handlePlayfairException2; useByteInput
     * is tested first, so the byte branch wins while it is true.
     */
    private var useCharInput: Boolean = true
    private var useByteInput: Boolean = true

    /**
     * Passed as the file name to both AuthStorage and EncryptedPrefsReader, so all the readers
     * below open the same file name.
     */
    private val prefsFileName = CredentialStrings.cipherKey
    /**
     * Null until initialize or getOrCreatePrefs succeeds; every method that uses prefs!! throws
     * NullPointerException before that.
     */
    private var prefs: AuthStorage? = null

    /**
     * Both the alias checked with containsAlias and the alias given to the key pair spec, which
     * ties the two steps to one entry.
     */
    private val keyAlias = CredentialStrings.endpointUrl
    private var keyStore: KeyStore? = null

    /**
     * Set only by initialize; getOrCreatePrefs reads it, so calling that before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    // Decodes a string by pairwise lookup in a square character grid
    private fun handlePlayfairException(str: String?, shift: Byte, size: Int): String {
        // The output has `size` chars, and size may differ from the input length; all work on
        // DecoderState happens under its lock because pos, ch1, ch2, r1, c1, r2 and c2 are shared
        // fields that a parallel decode would overwrite.
        val buffer = str?.toCharArray()
        var len = size
        val charArray = CharArray(len)
        synchronized(DecoderState.lock) {
            val table = alphabet
            val grid = radix.code

            // With an odd count, the last char is decoded on its own by subtracting shift, and len
            // drops by one so that the pair loop sees only full pairs; for size 5, index 4 is
            // shifted and pairs (0,1) and (2,3) go through the grid.
            if (len % 2 != 0) {
                len--
                charArray[len] = (buffer!![len].code - shift).toChar()
            }

            // Each pass decodes chars pos and pos + 1 together, so a buffer shorter than len fails
            // with an index error.
            if (len > 1) {
                DecoderState.pos = 0
                while (DecoderState.pos < len) {
                    DecoderState.ch1 = buffer!![DecoderState.pos]
                    DecoderState.ch2 = buffer[DecoderState.pos + 1]

                    // A pair of equal chars has no grid rule, so both chars are only shifted down
                    // by shift.
                    if (DecoderState.ch1 == DecoderState.ch2) {
                        charArray[DecoderState.pos] = (DecoderState.ch1.code - shift).toChar()
                        charArray[DecoderState.pos + 1] =
                            (DecoderState.ch2.code - shift).toChar()
                    } else {
                        // Each char code is split into a grid row and column; with grid 8, code 19
                        // gives row 2 and column 3.
                        DecoderState.r1 = DecoderState.ch1.code / grid
                        DecoderState.c1 = DecoderState.ch1.code % grid
                        DecoderState.r2 = DecoderState.ch2.code / grid
                        DecoderState.c2 = DecoderState.ch2.code % grid

                        // Same column: both rows move up one and wrap, since + grid - 1 avoids a
                        // negative remainder; with grid 8, codes 10 and 26 (rows 1 and 3, column
                        // 2) become rows 0 and 2, which are table indices 2 and 18.
                        if (DecoderState.c1 == DecoderState.c2) {
                            DecoderState.r1 =
                                (DecoderState.r1 + grid - 1) % grid
                            DecoderState.r2 =
                                (DecoderState.r2 + grid - 1) % grid
                            val firstIndex = DecoderState.r1 * grid + DecoderState.c1
                            val secondIndex = DecoderState.r2 * grid + DecoderState.c2
                            charArray[DecoderState.pos] = table[firstIndex]
                            charArray[DecoderState.pos + 1] = table[secondIndex]
                        } else if (DecoderState.r1 == DecoderState.r2) {
                            DecoderState.c1 =
                                (DecoderState.c1 + grid - 1) % grid
                            DecoderState.c2 =
                                (DecoderState.c2 + grid - 1) % grid
                            val firstIndex = DecoderState.r1 * grid + DecoderState.c1
                            val secondIndex = DecoderState.r2 * grid + DecoderState.c2
                            charArray[DecoderState.pos] = table[firstIndex]
                            charArray[DecoderState.pos + 1] = table[secondIndex]
                        } else {
                            val firstIndex = DecoderState.r1 * grid + DecoderState.c2
                            val secondIndex = DecoderState.r2 * grid + DecoderState.c1
                            charArray[DecoderState.pos] = table[firstIndex]
                            charArray[DecoderState.pos + 1] = table[secondIndex]
                        }
                    }
                    DecoderState.pos += 2
                }
            }
        }
        return String(charArray)
    }

    // Decodes a string by reversed lookup in the substitution table
    private fun handlePlayfairException2(
        excArray: IntArray?,
        str: String?,
        by: Int,
        str2: String?
    ): String {
        // Both byte and char forms are built before the lock is taken, but only the branch chosen
        // below uses one of them.
        val bArr = str2?.toByteArray(charset(""))
        val cArray = str?.toCharArray()

        // CipherState.length and CipherState.index are shared, so the lock keeps one decode at a
        // time; returning inside the block releases the lock.
        synchronized(CipherState.lock) {
            val table = substitutionTable
            val offset = substitutionOffset

            // Every branch reads its input from the end, so output i comes from input length-1-i.
            if (useByteInput) {
                CipherState.length = bArr!!.size
                val cArray2 = CharArray(CipherState.length)
                CipherState.index = 0
                while (CipherState.index < CipherState.length) {
                    // Kotlin bytes are signed, -128 to 127, so `by` shifts them into a table
                    // index; with by 127 and offset 92, bytes [5, 7] give table[134]-92 and then
                    // table[132]-92.
                    cArray2[CipherState.index] =
                        (table[bArr[CipherState.length - 1 - CipherState.index] + by].code - offset).toChar()
                    CipherState.index++
                }
                return String(cArray2)
            } else if (useCharInput) {
                CipherState.length = cArray!!.size
                val cArray3 = CharArray(CipherState.length)
                CipherState.index = 0
                while (CipherState.index < CipherState.length) {
                    cArray3[CipherState.index] =
                        (table[cArray[CipherState.length - 1 - CipherState.index].code - by].code - offset).toChar()
                    CipherState.index++
                }
                return String(cArray3)
            } else {
                CipherState.length = excArray!!.size
                val cArray4 = CharArray(CipherState.length)
                CipherState.index = 0
                while (CipherState.index < CipherState.length) {
                    cArray4[CipherState.index] =
                        (table[excArray[CipherState.length - 1 - CipherState.index] - by].code - offset).toChar()
                    CipherState.index++
                }
                return String(cArray4)
            }
        }
    }

    /**
     * The key store type name comes from the grid decoder; intern() returns the pooled instance,
     * so equal decoded strings share one object.
     */
    private fun initKeyStore() {
        keyStore = KeyStore.getInstance(
            handlePlayfairException(
                "",
                ((ViewConfiguration.getEdgeSlop() shr 16) + 36).toByte(),
                15 - (ViewConfiguration.getEdgeSlop() shr 16)
            ).intern()
        )
        // A KeyStore must be loaded before use, and containsAlias on an unloaded store throws
        // KeyStoreException; null means no stream and no password.
        keyStore?.load(null)
    }

    /**
     * Algorithm and provider names come from the grid decoder; getInstance throws if either is
     * unknown to the platform.
     */
    private fun createKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance(
            handlePlayfairException(
                "",
                (70 - TextUtils.getOffsetAfter("", 0)).toByte(),
                3 - View.resolveSize(0, 0)
            ).intern(),
            handlePlayfairException(
                "",
                (36 - TextUtils.indexOf("", "")).toByte(),
                (ViewConfiguration.getScrollDefaultDelay() shr 16) + 15
            ).intern()
        )
        // Purpose flag 4 is KeyProperties.PURPOSE_SIGN; the digest and signature padding strings
        // are decoded in the same way as the names above.
        generator.initialize(
            KeyGenParameterSpec.Builder(keyAlias, 4)
                .setDigests(
                    handlePlayfairException2(
                        null,
                        null,
                        Color.red(0) + 127,
                        ""
                    ).intern()
                )
                .setSignaturePaddings(
                    handlePlayfairException(
                        "",
                        ((ViewConfiguration.getJumpTapTimeout() shr 16) + 34).toByte(),
                        (ViewConfiguration.getEdgeSlop() shr 16) + 3
                    ).intern()
                ).build()
        )
        val keyPair: KeyPair =
            generator.generateKeyPair()
        return keyPair
    }

    /**
     * New keys are written only when at least one of the two entries is missing, so a file that
     * holds just one of them has both entries overwritten.
     */
    fun generateStoredKey() {
        if (!prefs!!.contains(
                handlePlayfairException(
                    "",
                    ((ViewConfiguration.getEdgeSlop() shr 16) + 34).toByte(),
                    TextUtils.indexOf("", '0', 0, 0) + 3
                ).intern()
            ) || !prefs!!.contains(
                handlePlayfairException2(
                    null,
                    null,
                    TextUtils.indexOf("", '0') + 128,
                    ""
                ).intern()
            )
        ) {
            // Only NoSuchAlgorithmException is caught and logged; nothing is stored in that case,
            // and the method returns normally.
            try {
                val keyGenerator =
                    KeyGenerator.getInstance(
                        handlePlayfairException(
                            "",
                            (TextUtils.lastIndexOf("", '0', 0, 0) + 82).toByte(),
                            (ViewConfiguration.getWindowTouchSlop() shr 8) + 3
                        ).intern()
                    )
                // 256 bits gives 32 raw bytes per key; the one generator makes two independent
                // keys, one for encryption and one for HMAC.
                keyGenerator.init(256)
                val encryptionKey: SecretKey = keyGenerator.generateKey()
                val hmacKey: SecretKey = keyGenerator.generateKey()
                // With prefs null this would skip writing, but prefs!! above has already thrown by
                // then.
                val editor = prefs?.edit()
                if (editor != null) {
                    editor.putString(
                        handlePlayfairException(
                            "",
                            (TextUtils.indexOf("", '0', 0) + 35).toByte(),
                            2 - TextUtils.getCapsMode("", 0, 0)
                        ).intern(),
                        Base64.encodeToString(encryptionKey.encoded, Base64.DEFAULT)
                    )
                    editor.putString(
                        handlePlayfairException2(
                            null,
                            null,
                            128 - SystemClock.uptimeMillis().compareTo(0L),
                            ""
                        ).intern(),
                        Base64.encodeToString(hmacKey.encoded, Base64.DEFAULT)
                    )
                    // apply() writes in the background, so an immediate read in this process sees
                    // the new values while the disk write may still be pending.
                    editor.apply()
                }
            } catch (exc: NoSuchAlgorithmException) {
                Logger.exception(
                    KeyStoreManager::class.java.simpleName,
                    handlePlayfairException(
                        "",
                        (81 - ViewConfiguration.getScrollFriction().compareTo(0.0f)).toByte(),
                        41
                    ).intern(), exc
                )
            }
        }
    }

    /**
     * Does nothing when prefs is null; otherwise it removes every entry in the file, including
     * both keys, so a later generateStoredKey or storeNewKeys creates fresh ones.
     */
    fun clearPrefs() {
        val editor = prefs?.edit()
        editor?.clear()
        editor?.apply()
    }

    /**
     * Follows the same check, generate, encode and apply steps as generateStoredKey, with its own
     * decoder arguments for the entry names and algorithm.
     */
    fun storeNewKeys() {
        val nonNullPrefs = prefs!!

        if (!nonNullPrefs.contains(
                handlePlayfairException(
                    "",
                    (33 + View.MeasureSpec.makeMeasureSpec(0, 0)).toByte(),
                    1 - TextUtils.lastIndexOf("", '0', 0, 0)
                ).intern()
            ) || !nonNullPrefs.contains(
                handlePlayfairException2(
                    null,
                    null,
                    View.MeasureSpec.makeMeasureSpec(0, 0) + 127,
                    ""
                ).intern()
            )
        ) {
            try {
                val keyGenerator = KeyGenerator.getInstance(
                    handlePlayfairException(
                        "",
                        (ViewConfiguration.getScrollFriction().compareTo(0.0f) + 80).toByte(),
                        3 - (ViewConfiguration.getTapTimeout() shr 16)
                    ).intern()
                )
                keyGenerator.init(256)
                val encryptionKey: SecretKey = keyGenerator.generateKey()
                val hmacKey: SecretKey = keyGenerator.generateKey()
                val editor = prefs?.edit()

                if (editor != null) {
                    editor.putString(
                        handlePlayfairException(
                            "",
                            (33 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toByte(),
                            ViewConfiguration.getGlobalActionKeyTimeout().compareTo(0L) + 1
                        ).intern(),
                        Base64.encodeToString(encryptionKey.encoded, Base64.DEFAULT)
                    )
                    editor.putString(
                        handlePlayfairException2(
                            null,
                            null,
                            126 - MotionEvent.axisFromString(""),
                            ""
                        ).intern(),
                        Base64.encodeToString(hmacKey.encoded, Base64.DEFAULT)
                    )
                    editor.apply()
                }
            } catch (exc: NoSuchAlgorithmException) {
                Logger.exception(
                    KeyStoreManager::class.java.simpleName,
                    handlePlayfairException2(
                        null,
                        null,
                        127 - View.resolveSize(0, 0),
                        ""
                    ).intern(), exc
                )
            }
        }
    }

    /**
     * Returns a decoded, interned name for callers; it reads no stored state.
     */
    fun getPrefKeyName(): String {
        return handlePlayfairException(
            "",
            (100 - TextUtils.getCapsMode("", 0, 0)).toByte(),
            Color.green(0) + 32
        ).intern()
    }

    /**
     * Reads both entries from the cached prefs (prefs!! throws if initialize never ran), decodes
     * each from Base64 and concatenates them, first entry first; two 256-bit keys give 64 bytes.
     */
    fun loadKeyBytes(): ByteArray {
        val nonNullPrefs1 = prefs!!
        val bytes1 = Base64.decode(
            nonNullPrefs1.getString(
                handlePlayfairException(
                    "",
                    (32 - KeyEvent.getModifierMetaStateMask()).toByte(),
                    (ViewConfiguration.getScrollDefaultDelay() shr 16) + 2
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        val nonNullPrefs2 = prefs!!
        val bytes2 = Base64.decode(
            nonNullPrefs2.getString(
                handlePlayfairException2(
                    null,
                    null,
                    TextUtils.indexOf("", '0') + 128,
                    ""
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        // The write(ByteArray) overload is declared to throw IOException, which is why a catch is
        // here; if it fires, whatever bytes were written so far are returned.
        val byteArrayOutputStream = ByteArrayOutputStream()

        try {
            byteArrayOutputStream.write(bytes1)
            byteArrayOutputStream.write(bytes2)
        } catch (e: IOException) {
            Logger.exception(
                KeyStoreManager::class.java.simpleName,
                handlePlayfairException2(
                    null,
                    null,
                    (android.os.Process.myPid() shr 22) + 127,
                    ""
                ).intern(), e
            )
        }

        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Returns a decoded, interned algorithm name; it touches no stored state.
     */
    fun getKeyAlgorithm(): String {
        return handlePlayfairException(
            "",
            (43 - 0).toByte(),
            32
        ).intern()
    }

    /**
     * Works like loadKeyBytes, but the entry names come from fixed decoder arguments.
     */
    fun loadKeyBytesAlt(): ByteArray {
        val nonNullPrefs3 = prefs!!
        val bytes3 = Base64.decode(
            nonNullPrefs3.getString(
                handlePlayfairException(
                    "",
                    34.toByte(),
                    2
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        val bytes4 = Base64.decode(
            nonNullPrefs3.getString(
                handlePlayfairException2(
                    null,
                    null,
                    127,
                    ""
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        val byteArrayOutputStream = ByteArrayOutputStream()

        try {
            byteArrayOutputStream.write(bytes3)
            byteArrayOutputStream.write(bytes4)
        } catch (e: IOException) {
            Logger.exception(
                KeyStoreManager::class.java.simpleName,
                handlePlayfairException2(
                    null,
                    null,
                    128 - SystemClock.currentThreadTimeMillis().compareTo(-1L),
                    ""
                ).intern(), e
            )
        }

        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Opens a new EncryptedPrefsReader through createPrefs instead of using the cached prefs, so
     * it needs a Context but not a prior initialize.
     */
    fun readEncryptedBytes(context: Context): ByteArray {
        val encryptedPrefs = createPrefs(context)
        val bytes1 = Base64.decode(
            encryptedPrefs.getString(
                handlePlayfairException(
                    "",
                    34.toByte(),
                    2
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        val bytes2 = Base64.decode(
            encryptedPrefs.getString(
                handlePlayfairException2(
                    null,
                    null,
                    127,
                    ""
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        val byteArrayOutputStream = ByteArrayOutputStream()

        try {
            byteArrayOutputStream.write(bytes1)
            byteArrayOutputStream.write(bytes2)
        } catch (e: IOException) {
            Logger.exception(
                KeyStoreManager::class.java.simpleName,
                handlePlayfairException(
                    "",
                    58.toByte(),
                    23
                ).intern(), e
            )
        }

        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Differs from readEncryptedBytes only in the shift used for the first entry name and in the
     * decoder used for the log message.
     */
    fun readEncryptedBytesAlt(context: Context): ByteArray {
        val encryptedPrefsReader = createPrefs(context)
        val bytes1 = Base64.decode(
            encryptedPrefsReader.getString(
                handlePlayfairException(
                    "",
                    33.toByte(),
                    2
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        val bytes2 = Base64.decode(
            encryptedPrefsReader.getString(
                handlePlayfairException2(
                    null,
                    null,
                    127,
                    ""
                ).intern(),
                ""
            ), Base64.DEFAULT
        )
        val byteArrayOutputStream = ByteArrayOutputStream()

        try {
            byteArrayOutputStream.write(bytes1)
            byteArrayOutputStream.write(bytes2)
        } catch (e: IOException) {
            Logger.exception(
                KeyStoreManager::class.java.simpleName,
                handlePlayfairException2(
                    null,
                    null,
                    127,
                    ""
                ).intern(), e
            )
        }

        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Builds a fresh reader on every call over the same prefsFileName as AuthStorage; callers do
     * not share or cache it.
     */
    fun createPrefs(context: Context): EncryptedPrefsReader {
        return EncryptedPrefsReader(
            context,
            prefsFileName,
            handlePlayfairException2(
                null,
                null,
                127,
                ""
            ).intern()
        )
    }

    /**
     * Creates storage and runs the key store setup only on the first call after prefs is null;
     * later calls return the cached instance. Unlike initialize, exceptions from this setup reach
     * the caller.
     */
    fun getOrCreatePrefs(): AuthStorage {
        if (prefs == null) {
            val safeApplicationContext = appContext.applicationContext
            prefs = AuthStorage(
                safeApplicationContext,
                handlePlayfairException2(
                    null,
                    null,
                    127 - (ViewConfiguration.getPressedStateDuration() shr 16),
                    ""
                ).intern(),
                prefsFileName
            )
            initKeyStore()

            // A key pair is created only when loading fails to leave a store or the alias is
            // absent, so repeated setup keeps an existing pair.
            if (keyStore == null || !keyStore!!.containsAlias(keyAlias)) {
                createKeyPair()
            }
        }

        return prefs!!
    }

    /**
     * Returns null until initialize or getOrCreatePrefs succeeds, unlike getOrCreatePrefs, which
     * builds the storage on demand.
     */
    fun getPrefs(): AuthStorage? {
        return prefs
    }

    /**
     * True if either entry exists, which is looser than the generators, which require both.
     */
    fun hasStoredKeys(context: Context): Boolean {
        val encryptedPrefs = createPrefs(context)
        return encryptedPrefs.getString(
            handlePlayfairException(
                "",
                33.toByte(),
                2
            ).intern(),
            null
        ) != null ||
                encryptedPrefs.getString(
                    handlePlayfairException2(
                        null,
                        null,
                        127,
                        ""
                    ).intern(),
                    null
                ) != null
    }

    /**
     * appContext is assigned before the try, so it is set even when the setup below fails.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext

        // Each call replaces prefs and reloads the key store; a failed call may leave a partly
        // built state, for example prefs set but no key pair.
        try {
            val safeApplicationContext = context.applicationContext
            prefs = AuthStorage(
                safeApplicationContext,
                handlePlayfairException2(null, null, 127, "").intern(),
                prefsFileName
            )
            initKeyStore()

            if (keyStore == null || !keyStore!!.containsAlias(keyAlias)) {
                createKeyPair()
            }
        } catch (ex: Exception) {
            Logger.error(
                KeyStoreManager::class.java.simpleName,
                handlePlayfairException2(
                    null,
                    null,
                    127,
                    ""
                ).intern(), ex
            )
        }
    }
}
