/*
 * Wraps one data fetch for a fixed source as a no-argument function, run through the writer that
 * HealthWriter.getInstance returns.
 */
package health.connector

import app.writer.HealthWriter
import com.garlerex.connector.sdk.core.Environment

/**
 * Implementation of a device data fetch.
 */
class SourceFetcher(private val writer: HealthWriter, private val source: Environment) : () -> Any? {

    override fun invoke(): Any? {
        return HealthWriter.getInstance(writer).fetch(source)
    }

}
