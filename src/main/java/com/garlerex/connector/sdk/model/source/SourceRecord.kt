/*
 * Holds a source's numeric id, its name and an optional logo, and fixes the JVM getter names to
 * id, name and logo. Its companion holds a char decoder that locks CharKeys because it uses
 * CharKeys' shared index.
 */
package com.garlerex.connector.sdk.model.source

import codec.CharKeys

class SourceRecord(
    @get:JvmName(name = "id")
    val id: Int,
    @get:JvmName(name = "name")
    val name: String,
    @get:JvmName(name = "logo")
    val logo: String?
) {
    private companion object {
        private var xorKey: CharArray = charArrayOf()
        private var seed: Long = 2781605404781152058

        // Decodes an obfuscated string literal from the shared char table.
        @JvmStatic
        private fun decryptChars(len: Int, offset: Int, k: Char): String {
            synchronized(CharKeys.lock) {
                val dst = CharArray(len)
                CharKeys.index = 0
                while (CharKeys.index < len) {
                    // Each char is the table entry at offset plus i, xored with i times seed and
                    // with k, and the result is kept to its low 16 bits. The table must hold at
                    // least offset plus len entries.
                    dst[CharKeys.index] = (xorKey[offset + CharKeys.index].code.toLong() xor (CharKeys.index * seed) xor k.code.toLong()).toInt().toChar()
                    CharKeys.index++
                }
                return String(dst)
            }
        }
    }
}
