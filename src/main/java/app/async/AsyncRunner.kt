/*
 * Runs a caller's block on the RxJava io scheduler and delivers the outcome on the Android main
 * thread. Results go to onSuccess and errors go to logError. runAsync wraps runBlock in a Single
 * and returns the Disposable that cancels the subscription. The counters index and offset are
 * shared state, updated modulo 128 on each call, and their parity picks branches in logError and
 * onSuccess. unscramble builds the log message from a character grid while holding
 * DecoderState.lock.
 */
package app.async

import android.os.SystemClock
import android.text.TextUtils
import com.garlerex.connector.sdk.logger.Logger
import decoder.DecoderState
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

@Suppress("KotlinConstantConditions")
object AsyncRunner {
    /**
     * Kept in 0..127 by the % 128 updates, and written from the caller, io and main threads
     * without a lock.
     */
    private var index = 1
    private var offset = 0
    /**
     * Read as a cipherSize-by-cipherSize grid, indexed as row * size + col.
     */
    private var cipherAlphabet = charArrayOf()
    private var cipherSize = '\u0006'

    /**
     * Decodes the first i chars of s pair by pair, so i must not exceed s.length. A pair of equal
     * chars is shifted down by shift. Otherwise each code splits into row = code / size and col =
     * code % size. Example with size 6: codes 14 and 20 give (2,2) and (3,2). They share a column,
     * so both move up a row to (1,2) and (2,2), which reads grid cells 8 and 14.
     */
    private fun unscramble(shift: Byte, s: String, i: Int): String {
        val input = s.toCharArray()
        // DecoderState fields are shared scratch variables, so concurrent decodes would corrupt
        // each other without this lock.
        synchronized(DecoderState.lock) {
            val alphabet = cipherAlphabet
            val size = cipherSize.code
            val len = i
            val output = CharArray(len)
            var limit = len
            // An odd trailing char is handled alone, so the pair loop never reads past the end.
            if (limit % 2 != 0) {
                val pos = --limit
                output[pos] = (input[pos].code - shift).toChar()
            }
            if (limit > 1) {
                DecoderState.index = 0
                while (DecoderState.index < limit) {
                    DecoderState.c1 = input[DecoderState.index]
                    DecoderState.c2 = input[DecoderState.index + 1]
                    if (DecoderState.c1 == DecoderState.c2) {
                        output[DecoderState.index] = (DecoderState.c1.code - shift).toChar()
                        output[DecoderState.index + 1] = (DecoderState.c2.code - shift).toChar()
                    } else {
                        DecoderState.row1 = DecoderState.c1.code / size
                        DecoderState.col1 = DecoderState.c1.code % size
                        DecoderState.row2 = DecoderState.c2.code / size
                        DecoderState.col2 = DecoderState.c2.code % size
                        if (DecoderState.col1 == DecoderState.col2) {
                            // Adding size - 1 keeps the value non-negative before %, so row 0
                            // wraps to size - 1.
                            DecoderState.row1 = (DecoderState.row1 + size - 1) % size
                            DecoderState.row2 = (DecoderState.row2 + size - 1) % size
                            val pos1 = DecoderState.row1 * size + DecoderState.col1
                            val pos2 = DecoderState.row2 * size + DecoderState.col2
                            val pos = DecoderState.index
                            output[pos] = alphabet[pos1]
                            output[pos + 1] = alphabet[pos2]
                        } else if (DecoderState.row1 == DecoderState.row2) {
                            DecoderState.col1 = (DecoderState.col1 + size - 1) % size
                            DecoderState.col2 = (DecoderState.col2 + size - 1) % size
                            val pos1 = DecoderState.row1 * size + DecoderState.col1
                            val pos2 = DecoderState.row2 * size + DecoderState.col2
                            val pos = DecoderState.index
                            output[pos] = alphabet[pos1]
                            output[pos + 1] = alphabet[pos2]
                        } else {
                            // Rows and columns both differ, so the pair swaps columns, taking the
                            // opposite corners of their rectangle.
                            val pos1 = DecoderState.row1 * size + DecoderState.col2
                            val pos2 = DecoderState.row2 * size + DecoderState.col1
                            val pos = DecoderState.index
                            output[pos] = alphabet[pos1]
                            output[pos + 1] = alphabet[pos2]
                        }
                    }
                    DecoderState.index += 2
                }
            }
            return String(output)
        }
    }

    private fun runBlock(block: () -> Any?): Any? {
        val next = offset + 15
        index = next % 128
        // Runs on the io thread, and its return value becomes the Single's success value.
        val o = block.invoke()
        val after = offset + 87
        index = after % 128
        return o
    }

    fun <OutputType> runAsync(block: () -> OutputType?): Disposable {
        val next = index + 15
        offset = next % 128
        val disposable = Single.fromCallable<Any> {
            // A null result becomes a NullPointerException, so it reaches logError rather than
            // onSuccess.
            runBlock(block)!!
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ o: Any? -> onSuccess(o) },
                { e: Throwable -> logError(e) })
        val after = index + 1
        offset = after % 128
        return disposable
    }

    private fun logError(e: Throwable) {
        var current = index
        val next = current + 105
        offset = next % 128
        if (next % 2 == 0) {
            if (e is NullPointerException) return
        } else {
            val isNullPointer = e is NullPointerException
            // always throws ArithmeticException
            @Suppress("DIVISION_BY_ZERO", "UNUSED_VARIABLE")
            val trap = 75 / 0
            if (isNullPointer) return
        }
        // The parity of the updated counter picks the shift and the decode length.
        current += 15
        offset = current % 128
        val shift: Byte
        val length: Int
        if (current % 2 == 0) {
            shift = (TextUtils.indexOf("", '0', 0) + 84).toByte()
            val threadTime = SystemClock.currentThreadTimeMillis()
            // Thread CPU time is never below -1, so compareTo gives 1 and the length is 19.
            length = 20 - threadTime.compareTo(-1L)
        } else {
            shift = (94 % TextUtils.indexOf("", '\u007F', 1)).toByte()
            val threadTime = SystemClock.currentThreadTimeMillis()
            // compareTo gives 1 here as well, so the length is 10 ushr 1 = 5.
            length = 10 ushr threadTime.compareTo(-1L)
        }
        Logger.error(
            unscramble(shift, "", length).intern(),
            e.cause.toString(),
            e
        )
    }

    /**
     * Returns only when offset + 53 is odd; for example, offset 0 gives 53 and returns.
     */
    private fun onSuccess(o: Any?) {
        val next = offset + 53
        index = next % 128
        if (next % 2 != 0) return
        throw NullPointerException()
    }
}
