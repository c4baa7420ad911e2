/*
 * Wraps a request body with its header value and key, and encrypts the body on construction when
 * secure is set, switching the header to ENCRYPTED only when encryption returns a result. The
 * getters expose the stored body and header, which may be encrypted. Equality and hashing cover
 * all four constructor values. toString joins the fields with strings built by a private pair-wise
 * char decoder that takes a shared lock.
 */
package com.garlerex.connector.sdk.network

import app.date.CipherUtils

class Payload(
    private var body: String,
    private var headerValue: Http.HeaderValue,
    private val apiKey: String,
    private val secure: Boolean = true
) {
    companion object {
        /**
         * In decodeString, subkeyC and subkeyD feed the update of the second char of each pair,
         * and subkeyA and subkeyB feed the update of the first.
         */
        private var subkeyA = 27791.toChar()
        private var subkeyB = 20172.toChar()
        private var subkeyC = 54782.toChar()
        private var subkeyD = 37213.toChar()

        // Decrypts the string in pairs of chars, 16 rounds per pair
        private fun decodeString(s: String, length: Int): String {
            val cs1 = s.toCharArray()
            val size: Int = cs1.size
            // The cursor lives in the shared CharCipherState, so the lock keeps concurrent calls
            // from moving each other's index.
            synchronized(common.CharCipherState.lock) {
                val cs2 = CharArray(size)
                common.CharCipherState.index = 0
                val cs3: CharArray = CharArray(2)
                while (common.CharCipherState.index < size) {
                    cs3[0] = cs1[common.CharCipherState.index]
                    cs3[1] = cs1[common.CharCipherState.index + 1]
                    // Each pair starts again from the same sum, which drops by 40503 per round.
                    // Infix xor binds looser than +, so each step subtracts (x + sum) xor ((x shl
                    // 4) + key) xor ((x ushr 5) + key), and Char minus Int wraps within 16 bits.
                    var sum: Int = 58224
                    for (j1 in 0 until 16) {
                        cs3[1] -= cs3[0].code + sum xor (cs3[0].code shl 4) + subkeyC.code xor (cs3[0].code ushr 5) + subkeyD.code
                        cs3[0] -= cs3[1].code + sum xor (cs3[1].code shl 4) + subkeyA.code xor (cs3[1].code ushr 5) + subkeyB.code
                        sum -= 40503
                    }
                    cs2[common.CharCipherState.index] = cs3[0]
                    cs2[common.CharCipherState.index + 1] = cs3[1]
                    common.CharCipherState.index += 2
                }
                // Only the first length chars of the decoded array are kept.
                return String(cs2, 0, length)
            }
        }
    }

    init {
        if (secure) {
            // When encrypt returns null, the body stays as given and the header keeps the value
            // passed in.
            CipherUtils.encrypt(body, apiKey)?.let { body = it; headerValue = Http.HeaderValue.ENCRYPTED }
        }
    }

    fun getBody() = body
    fun getHeaderValue() = headerValue

    /**
     * Compares bodies as stored after init, so two payloads match only when their possibly
     * encrypted bodies are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Payload) return false

        if (body != other.body) return false
        if (headerValue != other.headerValue) return false
        if (apiKey != other.apiKey) return false
        if (secure != other.secure) return false

        return true
    }

    /**
     * Combines the same four fields equals uses, multiplying by 31 at each step and counting
     * secure as 1 or 0, so equal payloads hash alike.
     */
    override fun hashCode(): Int {
        var result = body.hashCode()
        result = 31 * result + headerValue.hashCode()
        result = 31 * result + apiKey.hashCode()
        result = 31 * result + if (secure) 1 else 0
        return result
    }

    override fun toString() =
        "${decodeString("", 16)}$body${decodeString("", 7)}$headerValue${decodeString(
            "",
            6
        )}$apiKey${decodeString("", 16)}$secure)"
}
