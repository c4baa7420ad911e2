/*
 * Holds a list of SourceRef values and gives it value semantics: equality and hashing both defer
 * to the list. toString builds its text as a decoded prefix, then the list's own text, then a
 * closing parenthesis. The decoding step runs a block routine under the lock owned by BlockCipher,
 * because it keeps its loop index and both block halves in BlockCipher's shared fields.
 */
package com.garlerex.connector.sdk.model.source

import android.view.View
import codec.BlockCipher

/**
 * Two SourceList objects are equal when their lists hold equal SourceRef elements in the same
 * order.
 */
class SourceList(
    items: List<SourceRef>
) {

    val items: List<SourceRef> = items

    override fun toString(): String = buildString {
        // MeasureSpec.getSize(0) masks off the mode bits of 0 and yields 0, so this asks for a
        // prefix of 39 chars.
        append(decodeString(intArrayOf(), View.MeasureSpec.getSize(0) + 39).intern())
        append(items)
        append(')')
    }

    override fun hashCode(): Int {
        // This hash matches equals, since both depend only on items.
        return items.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SourceList) return false
        if (items != other.items) return false
        return true
    }


    private companion object {
        private val table: IntArray = intArrayOf()

        // Decodes an obfuscated string literal with a 16-round Feistel network, two ints per block.
        @JvmStatic
        private fun decodeString(data: IntArray, len: Int): String {
            // The lock is needed because index, left and right are fields shared through
            // BlockCipher, so two threads decoding at once would corrupt each other's blocks.
            synchronized(BlockCipher.lock) {
                val buf = CharArray(4)
                // Each int becomes two 16-bit chars, so the output holds twice as many chars as
                // there are ints in data.
                val dst = CharArray(data.size shl 1)
                // The key schedule is cloned so that mixKeys changes only this call's copy and the
                // table stays the same for later calls.
                val s = table.clone()
                BlockCipher.index = 0
                while (BlockCipher.index < data.size) {
                    val i = BlockCipher.index
                    buf[0] = (data[i] shr 16).toChar()
                    buf[1] = data[i].toChar()
                    buf[2] = (data[i + 1] shr 16).toChar()
                    buf[3] = data[i + 1].toChar()
                    // The two chars from the first int are rejoined into one 32-bit half, and the
                    // two from the next int into the other.
                    BlockCipher.left = (buf[0].code shl 16) + buf[1].code
                    BlockCipher.right = (buf[2].code shl 16) + buf[3].code
                    BlockCipher.mixKeys(s)
                    for (j in 0 until 16) {
                        BlockCipher.left = BlockCipher.left xor s[j]
                        BlockCipher.right = BlockCipher.roundFunction(BlockCipher.left) xor BlockCipher.right
                        val t = BlockCipher.left
                        BlockCipher.left = BlockCipher.right
                        BlockCipher.right = t
                    }
                    // This swap cancels the swap made in the sixteenth round, which leaves the
                    // halves in place for the final whitening with s[16] and s[17].
                    run {
                        val t = BlockCipher.left
                        BlockCipher.left = BlockCipher.right
                        BlockCipher.right = t
                    }
                    BlockCipher.right = BlockCipher.right xor s[16]
                    BlockCipher.left = BlockCipher.left xor s[17]
                    buf[0] = (BlockCipher.left ushr 16).toChar()
                    buf[1] = BlockCipher.left.toChar()
                    buf[2] = (BlockCipher.right ushr 16).toChar()
                    buf[3] = BlockCipher.right.toChar()
                    // The schedule is mixed again after every block, so each block sees different
                    // keys.
                    BlockCipher.mixKeys(s)
                    dst[BlockCipher.index shl 1] = buf[0]
                    dst[(BlockCipher.index shl 1) + 1] = buf[1]
                    dst[(BlockCipher.index shl 1) + 2] = buf[2]
                    dst[(BlockCipher.index shl 1) + 3] = buf[3]
                    // The index advances by two ints per block, so data.size must be even or
                    // data[i + 1] runs out of range.
                    BlockCipher.index += 2
                }
                return String(dst, 0, len)
            }
        }
    }
}
