/*
 * Keeps one credential string in memory and persists it, encrypted with CipherUtils under
 * CredentialStrings.tenantId, in preferences obtained from KeyStoreManager. Construction loads and
 * decrypts any stored value, and when none exists it moves a value found in a second preference
 * store into the first. saveCredentials joins three values into that string, and the getters cut
 * fields out of it using separators produced by decode and decodeTable. Storage work runs only
 * through runIfEnabled, so when ConnectivityChecker reports disabled, only the in-memory value
 * changes.
 */
package com.garlerex.connector.sdk.auth

import android.content.Context
import android.graphics.Color
import android.media.AudioTrack
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.garlerex.connector.sdk.core.CredentialStrings
import com.garlerex.connector.sdk.encryption.KeyStoreManager
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.util.ConnectivityChecker
import app.date.CipherUtils
import decoding.CipherState2
import decoding.ShiftCipherState
import exceptions.AccessTokenInvalidException

class CredentialStore(context: Context) {

    /**
     * Assigned only inside the init block's runIfEnabled call; later uses are also inside
     * runIfEnabled or in persist, which only init calls.
     */
    private lateinit var storage: AuthStorage
    private lateinit var prefKey: String
    /**
     * Plaintext after decryption; null means no session, and every getter except hasSession throws
     * AccessTokenInvalidException in that case.
     */
    private var sessionToken: String? = null

    companion object {
        /**
         * XORed into every character by decode after widening to Long; toChar keeps only the low
         * 16 bits of the result.
         */
        private const val KEY = 7931803956616046201L
        private val TABLE = charArrayOf()

        // Decodes an obfuscated string constant by XOR with a seeded index stream.
        private fun decode(text: String, seed: Int): String {
            val chars = text.toCharArray()
            // Index and multiplier live in shared CipherState2 fields, so the lock keeps
            // concurrent decodes from overwriting each other's loop state.
            synchronized(CipherState2.lock) {
                CipherState2.multiplier = seed
                val decoded = CharArray(chars.size)
                CipherState2.index = 0
                while (CipherState2.index < chars.size) {
                    val i = CipherState2.index
                    // Each character is XORed with seed times its position, then with KEY;
                    // position 0 is therefore affected only by KEY.
                    decoded[i] = ((chars[i].code xor CipherState2.multiplier * i).toLong() xor KEY).toInt().toChar()
                    CipherState2.index++
                }
                return String(decoded)
            }
        }

        // Decodes an obfuscated string constant taken from the shared character table.
        private fun decodeTable(reverse: Boolean, params: IntArray, bits: String?): String {
            val flags = bits?.toByteArray(charset(""))
            synchronized(ShiftCipherState.lock) {
                val offset = params[0]
                val length = params[1]
                val shift = params[2]
                val rotation = params[3]
                var chars = CharArray(length)
                // Copies params[1] characters starting at TABLE index params[0]; the steps below
                // then run in a fixed order: unpack, rotate, reverse, shift.
                System.arraycopy(TABLE, offset, chars, 0, length)
                if (flags != null) {
                    val unpacked = CharArray(length)
                    ShiftCipherState.index = 0
                    var previous = '\u0000'
                    while (ShiftCipherState.index < length) {
                        val i = ShiftCipherState.index
                        if (flags[i].toInt() == 1) {
                            // Doubles the stored code, adds the flag bit and subtracts the
                            // previous output; for example, codes 50 then 60 with flags 1 then 0
                            // give 101, then 120 - 101 = 19.
                            unpacked[i] = ((chars[i].code shl 1) + 1 - previous.code).toChar()
                        } else {
                            unpacked[i] = ((chars[i].code shl 1) - previous.code).toChar()
                        }
                        previous = unpacked[i]
                        ShiftCipherState.index = i + 1
                    }
                    chars = unpacked
                }
                // Rotates left by rotation: for "abcde" with rotation 2, the last two slots
                // receive "ab" and the first three "cde", giving "cdeab".
                if (rotation > 0) {
                    val copy = CharArray(length)
                    System.arraycopy(chars, 0, copy, 0, length)
                    val split = length - rotation
                    System.arraycopy(copy, 0, chars, split, rotation)
                    System.arraycopy(copy, rotation, chars, 0, split)
                }
                if (reverse) {
                    val reversed = CharArray(length)
                    ShiftCipherState.index = 0
                    while (ShiftCipherState.index < length) {
                        val i = ShiftCipherState.index
                        reversed[i] = chars[length - i - 1]
                        ShiftCipherState.index = i + 1
                    }
                    chars = reversed
                }
                if (shift > 0) {
                    ShiftCipherState.index = 0
                    while (ShiftCipherState.index < length) {
                        val i = ShiftCipherState.index
                        // Subtracts the same shift from every character, after reversal, so it
                        // does not depend on the earlier reordering.
                        chars[i] = (chars[i].code - shift).toChar()
                        ShiftCipherState.index = i + 1
                    }
                }
                return String(chars)
            }
        }
    }

    init {
        runIfEnabled {
            AuthPreferences.initialize(context)

            val keys = KeyStoreManager

            storage = keys.getOrCreatePrefs()
            prefKey = String(keys.loadKeyBytesAlt(), Charsets.UTF_8)

            // A missing preference leaves sessionToken null, because let is skipped; a present one
            // is decrypted with the same tenantId used when saving.
            val stored = storage.getString(prefKey, null)
            sessionToken = stored?.let {
                CipherUtils.decrypt(
                    it,
                    CredentialStrings.tenantId
                )
            }
            // Runs after loading, so migration from the second store happens only when the primary
            // store held nothing usable.
            persist(context)
        }
    }

    private fun runIfEnabled(action: () -> Unit) {
        // When disabled, logs a warning and skips the action entirely, so no storage is touched
        // and lateinit fields set inside the action stay unset.
        if (ConnectivityChecker.isDisabled()) {
            val calleeClassName =
                CredentialStore::class.java.simpleName
            Logger.warn(calleeClassName, decode("", 25301 - (KeyEvent.getMaxKeyCode() shr 16)).intern())
            return
        }
        action.invoke()
    }

    @Throws(AccessTokenInvalidException::class)
    fun getSessionToken(): String {
        var token =
            sessionToken?.let {
                // Kotlin's substringBefore returns the whole string when the separator is absent,
                // so a token without it is returned unchanged rather than rejected.
                it.substringBefore(decode("", 50359 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern())
            }

        if (token == null)
            throw AccessTokenInvalidException()

        return token
    }

    @Throws(AccessTokenInvalidException::class)
    fun getRefreshToken(): String {
        var refreshToken: String? = null
        var remainder =
            sessionToken?.let {
                val minVolume = AudioTrack.getMinVolume()
                it.substringAfter(
                    decode(
                        "",
                        (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 50359
                    ).intern())
            }
        if (remainder != null) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            refreshToken = remainder.substringBefore(decode(
                    "", (if (elapsedRealtime < 0L) -1 else if (elapsedRealtime == 0L) 0 else 1) + 50358
                ).intern())
        }
        if (refreshToken == null)
            throw AccessTokenInvalidException()

        return refreshToken
    }

    @Throws(AccessTokenInvalidException::class)
    fun getTokenPart(): String {
        if (sessionToken == null) throw AccessTokenInvalidException()

        // When either marker occurs, the result is the text after the last separator, cut at a
        // table-decoded delimiter; otherwise, only the text after the last separator is returned.
        if (sessionToken!!.contains(
                decode("", 61141 - Color.red(0)).intern())
            || sessionToken!!.contains(
                decode("", (android.os.Process.myPid() shr 22) + 43003).intern())
        ) {

            val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
            return sessionToken!!.substringAfterLast(
                    decode(
                        "",
                        (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1) + 50359
                    ).intern()).substringBefore(decodeTable(false, intArrayOf(), "").intern())
        } else {

            return sessionToken!!.substringAfterLast(decode("", Gravity.getAbsoluteGravity(0, 0) + 50359).intern())
        }
    }

    fun hasSession(): Boolean {
        // substringBefore never yields null, so this is true exactly when sessionToken is
        // non-null, whatever its content.
        val firstPart = sessionToken?.let {
            it.substringBefore(
                decode("", View.getDefaultSize(0, 0) + 50359).intern())
        }
        return firstPart != null
    }

    fun clearSession() {
        // Memory is cleared unconditionally, before the enabled check, so the token is gone from
        // this instance even if the preferences are left intact.
        sessionToken = null
        runIfEnabled { KeyStoreManager.clearPrefs() }
    }

    @Synchronized
    private fun persist(context: Context) {
        // Does nothing when a token is already loaded; a null or empty token triggers the lookup
        // in the second store.
        if (sessionToken.isNullOrEmpty()) {
            var calleeClassName = CredentialStore::class.java.simpleName
            Logger.debug(
                calleeClassName,
                decode("", 49613 - (ViewConfiguration.getKeyRepeatDelay() shr 16)).intern()
            )

            var keys = KeyStoreManager

            var legacyPrefs = keys.createPrefs(context)

            var legacyKey = String(keys.readEncryptedBytes(context), Charsets.UTF_8)

            var legacyToken = legacyPrefs.getString(legacyKey, null)

            if (!legacyToken.isNullOrEmpty()) {

                calleeClassName = CredentialStore::class.java.simpleName
                Logger.debug(
                    calleeClassName,
                    decode("", (ViewConfiguration.getDoubleTapTimeout() shr 16) + 49253).intern()
                )

                // The value from the second store is adopted as-is, with no decryption, then
                // written encrypted to the primary store below.
                sessionToken = legacyToken

                var edit = storage.edit()

                var putString = edit.putString(prefKey, sessionToken?.let {
                    CipherUtils.encrypt(
                        it,
                        CredentialStrings.tenantId
                    )
                })

                // The write to the new store is queued before the old entry is removed, so the
                // token is not dropped from both stores by this ordering.
                putString?.apply()

                legacyPrefs.edit().remove(legacyKey).apply()

                calleeClassName = CredentialStore::class.java.simpleName
                Logger.debug(
                    calleeClassName,
                    decode("", android.os.Process.getGidForName("") + 46994).intern()
                )

            } else {

                calleeClassName = CredentialStore::class.java.simpleName
                Logger.debug(
                    calleeClassName,
                    decodeTable(false, intArrayOf(), "").intern()
                )
            }
        }
    }

    fun saveCredentials(
        accessToken: String,
        appId: String,
        appSecret: String
    ) {
        // Fields are joined with ':', so "a", "b", "c" become "a:b:c"; the in-memory value changes
        // even when storage is disabled.
        sessionToken = "$accessToken:$appId:$appSecret"

        // Persisting is skipped while disabled, so after a restart such credentials would not be
        // reloaded from storage.
        runIfEnabled {
            storage.edit().putString(
                prefKey, sessionToken?.let {
                    CipherUtils.encrypt(it, CredentialStrings.tenantId)
                }
            ).apply()
        }
    }
}
