/*
 * Handles one ConnectorEvent as a suspend lambda. When resumed, it logs the event under the
 * connector's class name, passes the event to the connector's eventListener if one is set, and for
 * SESSION_UPDATED also persists the auth preferences and logs whether a session key exists. invoke
 * calls create to bind the event to a new instance, then runs that instance's invokeSuspend at
 * once. The log texts come from decode, which works under the DecoderState lock.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.garlerex.connector.sdk

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.event.ConnectorEvent
import com.garlerex.connector.sdk.logger.Logger
import decoder.DecoderState
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class EventHandlerContinuation(
    private val connector: CoreConnector,
    completion: Continuation<in EventHandlerContinuation>?
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<ConnectorEvent, Continuation<Unit>, Any?> {
    /**
     * Set only by create. invokeSuspend casts it to ConnectorEvent, so it must hold one before the
     * instance is resumed.
     */
    private var event: Any? = null
    /**
     * Nothing in this class changes it from 0, since the body never suspends. invokeSuspend
     * rejects any other value.
     */
    private var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException(decode(47 - View.MeasureSpec.getMode(0), (-16777169 - Color.rgb(0, 0, 0)).toByte(), "").intern())
        }
        // If the resume result is a failure, this rethrows it before any logging or listener call.
        result.getOrThrow()
        val connectorEvent = event as ConnectorEvent
        val tag = connector.javaClass.simpleName
        Logger.log(
            tag,
            decode((ViewConfiguration.getFadingEdgeLength() shr 16) + 12, (54 - Color.red(0)).toByte(), "").intern() +
                connectorEvent +
                decode(TextUtils.indexOf("", '0', 0, 0) + 50, ((ViewConfiguration.getFadingEdgeLength() shr 16) + 122).toByte(), "").intern()
        )
        // The listener is called before the SESSION_UPDATED branch runs, so it sees the event
        // before the preferences are stored. A null listener is skipped.
        connector.eventListener?.onEvent(connectorEvent)
        when (connectorEvent) {
            ConnectorEvent.SESSION_UPDATED -> {
                // Preferences are stored before sessionKey is read. The log that follows records
                // only whether the key is non-null, never its value.
                AuthPreferences.store(connector.authPreferences)
                val sessionKey = connector.sessionKey()
                val sessionTag = connector.javaClass.simpleName
                Logger.log(
                    sessionTag,
                    decode(37 - View.MeasureSpec.getMode(0), (1 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toByte(), "").intern() +
                        (sessionKey != null) +
                        decode((ViewConfiguration.getScrollDefaultDelay() shr 16) + 12, (TextUtils.getOffsetAfter("", 0) + 110).toByte(), "").intern()
                )
            }
            else -> {}
        }
        // Returns Unit rather than a suspension marker, so a call through invoke finishes within
        // the same call.
        return Unit
    }

    private fun invokeSuspendFor(connectorEvent: ConnectorEvent, continuation: Continuation<Unit>): Any? {
        // Each call makes a fresh instance bound to the event and resumes it with a successful
        // Unit. The receiver's own event and label stay unchanged.
        return (create(connectorEvent, continuation) as EventHandlerContinuation).invokeSuspend(Result.success(Unit))
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val eventHandlerContinuation = EventHandlerContinuation(connector, completion as Continuation<in EventHandlerContinuation>)
        eventHandlerContinuation.event = value
        return eventHandlerContinuation
    }

    override fun invoke(connectorEvent: ConnectorEvent, continuation: Continuation<Unit>): Any? {
        return invokeSuspendFor(connectorEvent, continuation)
    }

    private companion object {
        private val TABLE = charArrayOf()
        /**
         * Side length of the square grid. A char code c maps to row c / 6 and column c % 6, so
         * code 14 gives row 2, column 2, which is table index 2 * 6 + 2 = 14.
         */
        private const val GRID_SIZE = 6

        // Decodes an obfuscated literal by substituting character pairs through a square lookup table.
        private fun decode(length: Int, shift: Byte, text: String): String {
            val input = text.toCharArray()
            // Every scratch value lives in the shared DecoderState fields, so the whole pass holds
            // its lock to keep concurrent calls from overwriting one another.
            return synchronized(DecoderState.lock) {
                val table = TABLE
                val size = GRID_SIZE
                var count = length
                val output = CharArray(count)
                // For an odd length, the last char is decoded alone by subtracting shift, and the
                // pairs cover the rest. For example, length 5 handles index 4 here and the pairs
                // (0,1) and (2,3) in the loop.
                if (count % 2 != 0) {
                    count--
                    output[count] = (input[count].code - shift).toChar()
                }
                if (count > 1) {
                    DecoderState.index = 0
                    while (DecoderState.index < count) {
                        DecoderState.first = input[DecoderState.index].code
                        DecoderState.second = input[DecoderState.index + 1].code
                        // When both chars in a pair are the same, each is shifted down by shift
                        // instead of looked up in the table.
                        if (DecoderState.first == DecoderState.second) {
                            output[DecoderState.index] = (DecoderState.first - shift).toChar()
                            output[DecoderState.index + 1] = (DecoderState.second - shift).toChar()
                        } else {
                            DecoderState.firstRow = DecoderState.first / size
                            DecoderState.firstColumn = DecoderState.first % size
                            DecoderState.secondRow = DecoderState.second / size
                            DecoderState.secondColumn = DecoderState.second % size
                            // When both chars share a column, each takes the cell one row up, and
                            // row 0 wraps to row 5.
                            if (DecoderState.firstColumn == DecoderState.secondColumn) {
                                DecoderState.firstRow = (DecoderState.firstRow + size - 1) % size
                                DecoderState.secondRow = (DecoderState.secondRow + size - 1) % size
                                output[DecoderState.index] = table[DecoderState.firstRow * size + DecoderState.firstColumn]
                                output[DecoderState.index + 1] = table[DecoderState.secondRow * size + DecoderState.secondColumn]
                            } else if (DecoderState.firstRow == DecoderState.secondRow) {
                                DecoderState.firstColumn = (DecoderState.firstColumn + size - 1) % size
                                DecoderState.secondColumn = (DecoderState.secondColumn + size - 1) % size
                                output[DecoderState.index] = table[DecoderState.firstRow * size + DecoderState.firstColumn]
                                output[DecoderState.index + 1] = table[DecoderState.secondRow * size + DecoderState.secondColumn]
                            } else {
                                // In every other case the two chars swap columns and keep their
                                // own rows.
                                output[DecoderState.index] = table[DecoderState.firstRow * size + DecoderState.secondColumn]
                                output[DecoderState.index + 1] = table[DecoderState.secondRow * size + DecoderState.firstColumn]
                            }
                        }
                        DecoderState.index += 2
                    }
                }
                String(output)
            }
        }
    }
}
