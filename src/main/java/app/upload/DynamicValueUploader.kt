/*
 * Serializes daily and time-ranged dynamic values into JSON and POSTs them through the inherited
 * Connection request methods. Both upload methods follow the same path: reject null or empty
 * input, build an object holding the environment name and a data array, try to encrypt the
 * serialized text, then call setupRequest, add the authentication token header and send. If
 * encryption fails or yields null, the plain JSON is sent with the PLAIN header value instead. A
 * JSONException ends the call with a failed Response before any request is set up. formatDate
 * renders every date and timestamp for both methods.
 */
package app.upload

import android.content.Context
import com.garlerex.connector.sdk.core.Environment
import app.date.CipherUtils
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.Response
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.data.Epoch
import com.garlerex.connector.sdk.network.Connection
import com.garlerex.connector.sdk.network.Http
import java.security.GeneralSecurityException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Upload Dynamic Daily Values.
 *
 */
class DynamicValueUploader(context: Context?) : Connection(context!!) {

    /**
     * Returns a failed Response without touching the network for null or empty data; otherwise the
     * Response comes from send. Each entry's date, clientID and userID must be non-null: the !!
     * checks throw NullPointerException, which the JSONException handler does not catch.
     */
    fun uploadDailyDynamicValues(
        authenticationToken: String?,
        clientID: String?,
        userID: String?,
        data: List<DailyEntry>?,
        dataSource: Environment
    ): Response {

        var response: Response

        if (data == null || data.isEmpty()) {

            response = Response(
                isSuccess = false,
                code = null,
                message = "Error uploadDynamicValues. Empty data."
            )
        } else {

            var jsonData: String

            val jsonObjectData = JSONObject()

            try {

                jsonObjectData.put("dataSource", dataSource.name)

                val restDataArray = JSONArray()

                for (dailyValue: DailyEntry in data) {

                    val day = dailyValue.date
                    val type = dailyValue.type
                    val value = dailyValue.number
                    val valueLong = dailyValue.longNumber
                    val valueBoolean = dailyValue.flag
                    val valueDate = dailyValue.dateValue
                    val valueString = dailyValue.text
                    val details = dailyValue.details

                    val restDailyValue = JSONObject()

                    // Daily entries are sent as a calendar day only, so any time of day in date is
                    // dropped by this pattern.
                    restDailyValue.put("day", formatDate(day!!, "yyyy-MM-dd"))
                    restDailyValue.put("dailyDynamicValueType", type)

                    // Each non-null typed field overwrites the previous value and valueType, so
                    // the last one in the order double, long, boolean, date, string wins; an entry
                    // with both number and text set is sent as its text with valueType STRING.
                    // With none set, neither key is written.
                    if (value != null) {
                        restDailyValue.put("value", value.toDouble())
                        restDailyValue.put("valueType", "DOUBLE")
                    }

                    if (valueLong != null) {
                        restDailyValue.put("value", valueLong.toLong())
                        restDailyValue.put("valueType", "LONG")
                    }

                    if (valueBoolean != null) {
                        restDailyValue.put("value", valueBoolean)
                        restDailyValue.put("valueType", "BOOLEAN")
                    }

                    if (valueDate != null) {
                        restDailyValue.put("value", formatDate(valueDate, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"))
                        restDailyValue.put("valueType", "DATE")
                    }

                    if (valueString != null) {
                        restDailyValue.put("value", valueString)
                        restDailyValue.put("valueType", "STRING")
                    }

                    var restDetails: JSONObject? = null

                    // Every daily entry ends up with a details object: this branch also copies
                    // generation when present, while the branch below adds only the offset.
                    if (details != null) {

                        restDetails = JSONObject()

                        val generation = details.generation
                        if (generation != null) {
                            restDetails.put("generation", generation)
                        }

                        // add timezoneOffset based on the Daily timestamp
                        val calendar = Calendar.getInstance()
                        calendar.time = day
                        // Offset in minutes of the default time zone at that day, daylight saving
                        // included; for example, a zone at UTC+1 during summer time gives (3600000
                        // + 3600000) / 60000 = 120.
                        val timezoneOffset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000
                        restDetails.put("timezoneOffset", timezoneOffset)
                        restDailyValue.put("details", restDetails)
                    }

                    // Reached only when the entry had no details, so the sent details object then
                    // holds timezoneOffset alone.
                    if (restDetails == null) {
                        restDetails = JSONObject()

                        // add timezoneOffset based on the Daily timestamp
                        val calendar = Calendar.getInstance()
                        calendar.time = day
                        val timezoneOffset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000
                        restDetails.put("timezoneOffset", timezoneOffset)
                        restDailyValue.put("details", restDetails)
                    }

                    restDataArray.put(restDailyValue)
                }

                jsonObjectData.put("data", restDataArray)

            } catch (e: JSONException) {

                Logger.error("REST", e)

                // Returning here skips encryption and the request entirely; the message includes
                // the inherited responseCode.
                return Response(
                    isSuccess = false,
                    code = null,
                    message = "Error uploadDailyDynamicValue when creating json data. " +
                        "ResponseCode: $responseCode. Message: ${e.message}"
                )
            }

            var headerValue = Http.HeaderValue.PLAIN
            jsonData = jsonObjectData.toString()

            try {
                // A null result from encrypt is turned into GeneralSecurityException so both
                // failure kinds share the fallback, which leaves jsonData as plain JSON and
                // headerValue as PLAIN.
                jsonData = CipherUtils.encrypt(jsonData, Http.encryptionKey()) ?: throw GeneralSecurityException()
                headerValue = Http.HeaderValue.ENCRYPTED
            } catch (generalSecurityException: GeneralSecurityException) {
                Logger.info("REST", "Encryption is not performed: " + generalSecurityException.message, generalSecurityException)
            }

            // headerValue must be final before this call because it is passed into the request
            // setup; the token header below is applied only when urlConnection is non-null.
            setupRequest("v5/", "dailyDynamicValuesInternal", Http.Method.POST, headerValue, clientID!!, userID!!)
            urlConnection?.setRequestProperty("authenticationToken", authenticationToken)
            response = send(jsonData)
        }

        return response
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
     * calls; it formats in the JVM default time zone with German locale symbols.
     */
    fun formatDate(date: java.util.Date, pattern: String): String {

        return SimpleDateFormat(pattern, Locale.GERMANY).format(date)
    }

    /**
     * Same flow as uploadDailyDynamicValues, but for entries with a start and optional end
     * timestamp, sent to dynamicEpochValues; startTime must be non-null for every entry that is
     * not skipped.
     */
    fun uploadDynamicValues(
        authenticationToken: String?,
        clientID: String?,
        userID: String?,
        data: List<DataEntry>?,
        dataSource: Environment
    ): Response {

        var response: Response

        if (data == null || data.isEmpty()) {

            response = Response(
                isSuccess = false,
                code = null,
                message = "Error uploadDynamicValues. Empty data."
            )
        } else {

            var jsonData: String

            val jsonObjectData = JSONObject()

            try {

                jsonObjectData.put("dataSource", dataSource.name)

                val restDataArray = JSONArray()

                for (dynamicValue: DataEntry in data) {

                    val startTime = dynamicValue.startTime
                    val endTime = dynamicValue.endTime
                    val type = dynamicValue.sourceCodeValue
                    val value = dynamicValue.doubleValue
                    val valueLong = dynamicValue.longValue
                    val valueBoolean = dynamicValue.booleanValue
                    val valueDate = dynamicValue.valueDate
                    val valueString = dynamicValue.label
                    val details = dynamicValue.details

                    // skip these epoch types
                    if (type == Epoch.codeMinus1.code
                        || type == Epoch.codeMinus2.code
                        || type == Epoch.codeMinus3.code
                        || type == Epoch.codeMinus4.code
                    ) {
                        // Entries whose type matches any of the four Epoch codes are dropped; if
                        // every entry is dropped, an object with an empty data array is still
                        // sent.
                        continue
                    }

                    val restDynamicValue = JSONObject()

                    restDynamicValue.put("startTimestamp", formatDate(startTime!!, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"))
                    if (endTime != null) {
                        restDynamicValue.put("endTimestamp", formatDate(endTime, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"))
                    }

                    restDynamicValue.put("dynamicValueType", type)

                    // Same last-non-null-wins overwrite of value as the daily upload, but no
                    // valueType is written, so the type is carried only by the JSON value itself.
                    if (value != null) {
                        restDynamicValue.put("value", value.toDouble())
                    }

                    if (valueLong != null) {
                        restDynamicValue.put("value", valueLong.toLong())
                    }

                    if (valueBoolean != null) {
                        restDynamicValue.put("value", valueBoolean)
                    }

                    if (valueDate != null) {
                        restDynamicValue.put("value", formatDate(valueDate, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"))
                    }

                    if (valueString != null) {
                        restDynamicValue.put("value", valueString)
                    }

                    // Unlike the daily upload, details appear only when the entry has them, and
                    // they never carry a timezoneOffset.
                    if (details != null) {

                        val restDetails = JSONObject()

                        val generation = details.generation
                        if (generation != null) {
                            restDetails.put("generation", generation)
                        }

                        restDynamicValue.put("details", restDetails)
                    }

                    restDataArray.put(restDynamicValue)
                }

                jsonObjectData.put("data", restDataArray)

            } catch (e: JSONException) {

                Logger.error("REST", e)

                return Response(
                    isSuccess = false,
                    code = null,
                    message = "Error uploadDynamicValues when creating json data. " +
                        "ResponseCode: $responseCode. Message: ${e.message}"
                )
            }

            var headerValue = Http.HeaderValue.PLAIN
            jsonData = jsonObjectData.toString()

            try {
                // On failure this method logs a warning without the exception object, then sends
                // the plain JSON.
                jsonData = CipherUtils.encrypt(jsonData, Http.encryptionKey()) ?: throw GeneralSecurityException()
                headerValue = Http.HeaderValue.ENCRYPTED
            } catch (generalSecurityException: GeneralSecurityException) {
                Logger.warn("REST", "Encryption is not performed: " + generalSecurityException.message)
            }

            setupRequest("v5/", "dynamicEpochValues", Http.Method.POST, headerValue, clientID!!, userID!!)
            urlConnection?.setRequestProperty("authenticationToken", authenticationToken)
            response = send(jsonData)
        }

        return response
    }
}
