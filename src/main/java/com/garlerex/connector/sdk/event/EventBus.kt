/*
 * Broadcasts connector events to collectors through one process-wide shared flow. publish logs a
 * prefix built by the private decode helper together with the event, then emits on the private
 * flow, and collectors subscribe through eventFlow. decode keeps its working values in the shared
 * DecoderState object, so it runs under DecoderState.lock.
 */
package com.garlerex.connector.sdk.event

import android.os.SystemClock
import android.text.TextUtils
import com.garlerex.connector.sdk.logger.Logger
import decoder.DecoderState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Shared flow bus for connector events.
 */
object EventBus {
    /**
     * Built with no replay and no buffer, so emit suspends until every current collector takes the
     * event, and an event published with no collectors is lost.
     */
    private val events = MutableSharedFlow<ConnectorEvent>()

    val eventFlow: SharedFlow<ConnectorEvent> = events.asSharedFlow()

    suspend fun publish(event: ConnectorEvent) {
        val uptimeMillis = SystemClock.uptimeMillis()
        // The third decode argument is 16 plus the sign of uptime, so on a running device, where
        // uptime is above zero, the decoded prefix is 17 characters long.
        Logger.log(EventBus::class.java.simpleName, decode("", (TextUtils.lastIndexOf("", '0') + 57).toByte(), (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 16).intern() + event)
        events.emit(event)
    }

    private val cipherTable = CharArray(0)
    private val cipherBase = 4

    // Decodes a string pair by pair over a square character table.
    private fun decode(input: String, shift: Byte, keySize: Int): String {
        val data = input.toCharArray()
        // DecoderState fields are global, so the lock keeps concurrent decodes from overwriting
        // each other's index, row and column values.
        synchronized(DecoderState.lock) {
            val table = cipherTable
            val size = cipherBase
            val out = CharArray(keySize)

        var i = keySize
        // An odd length leaves a lone final character, which is only shifted back by shift;
        // keySize 17 writes out[16] directly and decodes indices 0 to 15 in pairs.
        if (i % 2 != 0) {
            i--
            out[i] = (data[i].code - shift).toChar()
        }
        if (i > 1) {
            DecoderState.index= 0
            while (DecoderState.index < i) {
                DecoderState.first = data[DecoderState.index].code
                DecoderState.second = data[DecoderState.index + 1].code
                if (DecoderState.first == DecoderState.second) {
                    out[DecoderState.index] = (DecoderState.first - shift).toChar()
                    out[DecoderState.index + 1] = (DecoderState.second - shift).toChar()
                } else {
                    DecoderState.row1= DecoderState.first / size
                    DecoderState.col1= DecoderState.first % size
                    DecoderState.row2= DecoderState.second / size
                    DecoderState.col2= DecoderState.second % size
                    if (DecoderState.col1 == DecoderState.col2) {
                        DecoderState.row1= (DecoderState.row1 + size - 1) % size
                        DecoderState.row2= (DecoderState.row2 + size - 1) % size
                        val idx1 = DecoderState.row1 * size + DecoderState.col1
                        val idx2 = DecoderState.row2 * size + DecoderState.col2
                        out[DecoderState.index] = table[idx1]
                        out[DecoderState.index + 1] = table[idx2]
                    } else if (DecoderState.row1 == DecoderState.row2) {
                        DecoderState.col1= (DecoderState.col1 + size - 1) % size
                        DecoderState.col2= (DecoderState.col2 + size - 1) % size
                        val idx1 = DecoderState.row1 * size + DecoderState.col1
                        val idx2 = DecoderState.row2 * size + DecoderState.col2
                        out[DecoderState.index] = table[idx1]
                        out[DecoderState.index + 1] = table[idx2]
                    } else {
                        // With different rows and columns, each character takes the other's
                        // column: codes 1 (row 0, col 1) and 6 (row 1, col 2) give table indices 2
                        // and 5.
                        val idx1 = DecoderState.row1*size + DecoderState.col2
                        val idx2 = DecoderState.row2*size + DecoderState.col1
                        out[DecoderState.index] = table[idx1]
                        out[DecoderState.index + 1] = table[idx2]
                    }
                }
                    DecoderState.index+= 2
                }
            }
        return String(out)
        }
    }

}
