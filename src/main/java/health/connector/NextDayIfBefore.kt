package health.connector

import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Function that returns the day after the given date, or null if that lies after the limit.
 */
class NextDayIfBefore(private val limit: Date) : (Date) -> Date? {
    override fun invoke(date: Date): Date? {
        val nextDate = Date(date.time + TimeUnit.DAYS.toMillis(1))
        // Adds a fixed 24 hours; a result equal to limit is still returned.
        return if (nextDate.time > limit.time) null else nextDate
    }
}
