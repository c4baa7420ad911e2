/*
 * Every public method passes an Android priority to write, which hands the message to the
 * replaceable sink. Many methods are aliases that differ only in name, so replacing sink redirects
 * all of them.
 */
package com.garlerex.connector.sdk.logger

import android.util.Log

/**
 * Writes the connector's log messages through [android.util.Log] (or the [sink] set in its place).
 */
object Logger {

    /**
     * Log.println takes no throwable, so the default sink appends the stack trace to the message
     * text.
     */
    @JvmStatic
    var sink: LogSink = LogSink { priority, tag, message, throwable ->
        Log.println(priority, tag, message + if (throwable != null) "\n" + Log.getStackTraceString(throwable) else "")
    }

    /**
     * A null tag becomes "Logger". A null message falls back to the throwable's text and then to
     * the string "null", so the sink gets a non-null tag and message.
     */
    private fun write(priority: Int, tag: String?, message: String?, throwable: Throwable? = null) =
        sink.log(priority, tag ?: "Logger", message ?: throwable?.toString() ?: "null", throwable)

    @JvmStatic fun verbose(tag: String?, message: String?) = write(Log.VERBOSE, tag, message)

    @JvmStatic fun debug(tag: String?, message: String?) = write(Log.DEBUG, tag, message)
    @JvmStatic fun log(tag: String?, message: String?) = write(Log.DEBUG, tag, message)

    @JvmStatic @JvmOverloads
    fun info(tag: String?, message: String?, throwable: Throwable? = null) = write(Log.INFO, tag, message, throwable)
    @JvmStatic fun info(message: String?) = write(Log.INFO, "Logger", message)

    @JvmStatic fun warning(tag: String?, message: String?) = write(Log.WARN, tag, message)
    @JvmStatic fun warn(tag: String?, message: String?) = write(Log.WARN, tag, message)

    @JvmStatic @JvmOverloads
    fun error(tag: String?, message: String?, throwable: Throwable? = null) = write(Log.ERROR, tag, message, throwable)
    /**
     * With no message, the throwable's toString is the logged text, and the default sink adds the
     * stack trace after it.
     */
    @JvmStatic fun error(tag: String?, throwable: Throwable) = write(Log.ERROR, tag, null, throwable)
    @JvmStatic fun exception(tag: String?, message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic fun exception(tag: String?, throwable: Throwable) = write(Log.ERROR, tag, null, throwable)
    @JvmStatic fun logError(tag: String?, message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
    @JvmStatic fun logStackTrace(tag: String?, throwable: Throwable) = write(Log.ERROR, tag, null, throwable)
    /**
     * The exception's simple class name serves as the tag, so callers pass none.
     */
    @JvmStatic fun logException(throwable: Throwable) = write(Log.ERROR, throwable.javaClass.simpleName, null, throwable)
    @JvmStatic fun failure(tag: String?, throwable: Throwable) = write(Log.ERROR, tag, null, throwable)
    @JvmStatic fun report(tag: String?, message: String?, throwable: Throwable?) = write(Log.ERROR, tag, message, throwable)
    /**
     * The only method here that logs at ASSERT priority.
     */
    @JvmStatic fun critical(tag: String?, message: String?, throwable: Throwable?) = write(Log.ASSERT, tag, message, throwable)
}
