/*
 * Pairs a data source number with a connectedAt string. It defines equality and hashing on both
 * fields and builds its text from decoded labels around their values. The decoder locks
 * StringKeys, since it uses StringKeys' shared index and step fields, and takes its key blocks
 * from StringKeys.prepare.
 */
package com.garlerex.connector.sdk.model.source

import android.view.View
import android.view.ViewConfiguration
import codec.StringKeys

class SourceRef(
    val dataSource: Int,
    @get:JvmName(name = "connectedAt")
    val connectedAt: String
) {

    override fun toString(): String = buildString {
        // resolveSizeAndState(0, 0, 0) returns 0 because mode 0 leaves the size at 0, so this
        // label's length is 1.
        append(decryptString("", 1 - View.resolveSizeAndState(0, 0, 0)).intern())
        append(dataSource)
        append(decryptString("", 1 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).intern())
        append(connectedAt)
        append(')')
    }

    override fun hashCode(): Int {
        var result = dataSource
        // The usual 31-multiplier combination, for example dataSource 2 gives 62 plus
        // connectedAt's hash, so the result agrees with equals.
        result = 31 * result + connectedAt.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SourceRef) return false
        if (dataSource != other.dataSource) return false
        if (connectedAt != other.connectedAt) return false
        return true
    }


    private companion object {
        private val xorKey: Long = 5003249303689502921

        // Decodes an obfuscated string literal; the first four chars of the buffer are the key block.
        @JvmStatic
        private fun decryptString(str: String, len: Int): String {
            val chars = str.toCharArray()
            synchronized(StringKeys.lock) {
                val dst = StringKeys.prepare(xorKey, chars, len)
                StringKeys.index = 4
                while (StringKeys.index < dst.size) {
                    StringKeys.step = StringKeys.index - 4
                    val i = StringKeys.index
                    // Char i is xored with the key char at i % 4 and with (i - 4) times xorKey,
                    // then kept to its low 16 bits. At index 4 the step is 0, so only the key char
                    // applies.
                    dst[i] = (dst[i].code.toLong() xor dst[i % 4].code.toLong() xor (StringKeys.step * xorKey)).toInt().toChar()
                    StringKeys.index++
                }
                // The four key chars at the front are dropped, so the result has dst.size minus 4
                // chars.
                return String(dst, 4, dst.size - 4)
            }
        }
    }
}
