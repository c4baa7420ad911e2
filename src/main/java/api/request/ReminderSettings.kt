/*
 * Holds answer time, reminder time and time zone as strings under fixed JSON keys.
 */
package api.request

import com.google.gson.annotations.SerializedName

class ReminderSettings(
    @SerializedName("answerTime") val answerTime: String,
    @SerializedName("reminderTime") val reminderTime: String,
    @SerializedName("timeZone") val timeZone: String,
)
