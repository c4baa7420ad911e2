/*
 * Date helpers that shift by whole minutes, zero time fields through a default-zone Calendar, and
 * format with the default locale.
 */
@file:JvmName("DateUtils")

package app.date

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

fun addMinute(date: Date): Date {
  return Date(date.time + TimeUnit.MINUTES.toMillis(1))
}

/**
 * Null arguments leave that field untouched, so callers can zero only the finer fields.
 */
fun Calendar.setTimeFields(
  hour: Int? = null,
  minute: Int? = null,
  second: Int? = null,
  millisecond: Int? = null
) {
  if (hour != null) set(Calendar.HOUR_OF_DAY, hour)
  if (minute != null) set(Calendar.MINUTE, minute)
  if (second != null) set(Calendar.SECOND, second)
  if (millisecond != null) set(Calendar.MILLISECOND, millisecond)
}

fun truncateToDay(date: Date): Date {
  val cal = Calendar.getInstance()
  cal.timeInMillis = date.time
  // Zeroing all four fields gives local midnight, e.g. 14:35:20.500 becomes 00:00:00.000 on the
  // same day.
  cal.setTimeFields(0, 0, 0, 0)
  return cal.time
}

fun truncateToMinute(date: Date): Date {
  val cal = Calendar.getInstance()
  cal.timeInMillis = date.time
  cal.setTimeFields(second = 0, millisecond = 0)
  return cal.time
}

fun truncateToSecond(date: Date): Date {
  val cal = Calendar.getInstance()
  cal.timeInMillis = date.time
  cal.setTimeFields(millisecond = 0)
  return cal.time
}

fun subtractMinutes(date: Date, minutes: Int): Date {
  // Int times Long is Long arithmetic, so 90 minutes subtracts 5,400,000 ms without Int overflow;
  // negative minutes move the date forward.
  return Date(date.time - minutes * TimeUnit.MINUTES.toMillis(1))
}

fun formatDate(
  date: Date,
  pattern: String,
  timeZone: TimeZone = TimeZone.getDefault()
): String {
  val sdf = SimpleDateFormat(pattern, Locale.getDefault())
  sdf.timeZone = timeZone
  return sdf.format(date)
}
