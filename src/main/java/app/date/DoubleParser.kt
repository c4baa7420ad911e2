/*
 * Formats a number with a pattern decoded at runtime, may replace one decoded substring with
 * another, and parses the result as a Double. decrypt reverses a sixteen-round Feistel-style block
 * transform whose working state lives in shared BlockCipher fields, so every call holds
 * BlockCipher.lock.
 */
@file:JvmName("DoubleParser")

package app.date

import android.media.AudioTrack
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import cipher.BlockCipher

/**
 * decrypt passes only a clone of this array to BlockCipher.transformKey.
 */
private val key = intArrayOf()

// Decodes a string stored as pairs of encrypted 32-bit blocks.
private fun decrypt(data: IntArray, length: Int): String = synchronized(BlockCipher.lock) {
  val block = CharArray(4)
  val output = CharArray(data.size shl 1)
  val roundKeys = key.clone()
  BlockCipher.position = 0
  // Each pass consumes two ints and writes four chars at offset 2 × position, so output holds
  // data.size × 2 chars; e.g. position 4 fills output[8..11].
  while (BlockCipher.position < data.size) {
    val index = BlockCipher.position
    block[0] = (data[index] shr 16).toChar()
    block[1] = data[index].toChar()
    block[2] = (data[index + 1] shr 16).toChar()
    block[3] = data[index + 1].toChar()
    // Recombining the high and low 16-bit halves restores the two original ints as the block's
    // left and right words.
    BlockCipher.left = (block[0].code shl 16) + block[1].code
    BlockCipher.right = (block[2].code shl 16) + block[3].code
    BlockCipher.transformKey(roundKeys)
    for (step in 0 until 16) {
      BlockCipher.left = BlockCipher.left xor roundKeys[step]
      BlockCipher.right = BlockCipher.roundFunction(BlockCipher.left) xor BlockCipher.right
      val swap = BlockCipher.left
      BlockCipher.left = BlockCipher.right
      BlockCipher.right = swap
    }
    // Undoes the last round's swap, then mixes in round keys 16 and 17.
    val swap = BlockCipher.left
    BlockCipher.left = BlockCipher.right
    BlockCipher.right = swap xor roundKeys[16]
    BlockCipher.left = BlockCipher.left xor roundKeys[17]
    val left = BlockCipher.left
    block[0] = (left ushr 16).toChar()
    block[1] = left.toChar()
    val right = BlockCipher.right
    block[2] = (right ushr 16).toChar()
    block[3] = right.toChar()
    BlockCipher.transformKey(roundKeys)
    val offset = BlockCipher.position shl 1
    output[offset] = block[0]
    output[offset + 1] = block[1]
    output[offset + 2] = block[2]
    output[offset + 3] = block[3]
    BlockCipher.position += 2
  }
  // Keeps only the first length chars, since output is sized in whole four-char blocks.
  String(output, 0, length)
}

/**
 * String.format uses the default locale, and the decoded replacement is applied only when the
 * formatted text contains the decoded marker.
 */
fun parseNumber(number: Number): Double {
  val minVolume = AudioTrack.getMinVolume()
  val string = String.format(
    decrypt(intArrayOf(), (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 4).intern(),
    number
  )
  return if (string.contains(decrypt(intArrayOf(), KeyEvent.keyCodeFromString("") + 1).intern())) {
    val replaced = string.replace(
      decrypt(intArrayOf(), View.MeasureSpec.getSize(0) + 1).intern(),
      decrypt(intArrayOf(), 1 - (ViewConfiguration.getFadingEdgeLength() shr 16)).intern()
    )
    replaced.toDouble()
  } else {
    string.toDouble()
  }
}
