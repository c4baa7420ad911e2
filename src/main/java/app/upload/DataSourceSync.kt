/*
 * Runs the server calls for one data source using credentials held by the instance: it registers
 * or removes the source, uploads interval and daily entries, and pushes device information. The
 * registration and upload methods each create a new connection or uploader. Each passes the
 * nullable Response through checkResponse, which turns a null or unsuccessful response into a
 * SyncFailedException. The caller catches that exception, logs it and returns false. Device
 * information is sent as JSON over a plain Connection, and its result is judged on isSuccess
 * directly.
 */
package app.upload

import android.content.Context
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.Response
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.source.SourceConfiguration
import com.garlerex.connector.sdk.network.Connection
import com.garlerex.connector.sdk.network.Http
import com.garlerex.connector.sdk.network.Payload
import app.date.formatDate
import java.io.SyncFailedException
import org.json.JSONException
import org.json.JSONObject

/**
 * Data synchronization with server
 *
 */
class DataSourceSync(
    private val context: Context,
    private val source: Environment,
    private val accessToken: String,
    private val appId: String,
    private val appSecret: String
) {

    /**
     * Posts the data source
     *
     * @return True if the request succeeded
     */
    fun postDataSource(): Boolean {
        // A new connection is made for each call. A null response counts as a failure in
        // checkResponse.
        val syncResponse = DataSourceConnection(context).postDataSource(accessToken, appId, appSecret, source)
        return try {
            // checkResponse either returns true or throws, so the catch below is the only way this
            // method returns false.
            checkResponse(syncResponse)
        } catch (e: SyncFailedException) {
            Logger.error(DataSourceSync::class.java.simpleName, "postDataSource::error - $e", e)
            false
        }
    }

    /**
     * Deletes the data source
     *
     * @return True if the request succeeded
     */
    fun deleteDataSource(): Boolean {
        val syncResponse = DataSourceConnection(context).deleteDataSource(accessToken, appId, appSecret, source)
        return try {
            checkResponse(syncResponse)
        } catch (e: SyncFailedException) {
            Logger.error(DataSourceSync::class.java.simpleName, "deleteDataSource::error - $e", e)
            false
        }
    }

    /**
     * Uploads interval entries. An empty list returns false without sending any request. Besides
     * SyncFailedException, any other exception raised while checking or logging inside the try is
     * also turned into false. The upload call itself sits outside the try.
     */
    fun uploadEpoch(epoch: List<DataEntry>): Boolean {
        if (epoch.isNotEmpty()) {
            val epochUploader = DynamicValueUploader(context)
            val epochUploadResponse = epochUploader.uploadDynamicValues(accessToken, appId, appSecret, epoch, source)

            return try {
                val success = checkResponse(epochUploadResponse)
                // Reached only after checkResponse has passed. The log line carries the server's
                // message and the source name.
                Logger.info(
                    DataSourceSync::class.java.simpleName,
                    "uploadEpoch::success - ${epochUploadResponse?.message}, source: ${source.getName()}"
                )
                success
            } catch (e: SyncFailedException) {
                // On a rejected upload, each entry's category code, data type code and dates are logged
                // before the summary line. A missing endDate is concatenated as "null".
                for (entry in epoch) {
                    Logger.error(
                        DataSourceSync::class.java.simpleName,
                        "uploadEpoch::error - ${entry.categoryCode} - ${entry.dataTypeCode} - " +
                                "${formatDate(entry.startDate, "yyyy-MM-dd'T'HH:mm:ssZZZZZ")} " +
                                entry.endDate?.let { formatDate(it, "yyyy-MM-dd'T'HH:mm:ssZZZZZ") },
                        e
                    )
                }
                // The summary line comes after the per-entry lines, so the cause appears once at
                // the end.
                Logger.error(DataSourceSync::class.java.simpleName, "uploadEpoch::error - $e, source: ${source.getName()}", e)
                false
            } catch (e: Exception) {
                Logger.error(DataSourceSync::class.java.simpleName, "uploadEpoch::error - $e, source: ${source.getName()}", e)
                false
            }
        }
        return false
    }

    /**
     * Daily counterpart of uploadEpoch, with the same empty-list rule and exception handling. It
     * does no per-entry logging, and its success log records how many entries were sent.
     */
    fun uploadDaily(daily: List<DailyEntry>): Boolean {
        if (daily.isNotEmpty()) {
            val dailyDynamicValueUploader = DynamicValueUploader(context)
            val response = dailyDynamicValueUploader.uploadDailyDynamicValues(accessToken, appId, appSecret, daily, source)
            return try {
                val success = checkResponse(response)
                Logger.info(DataSourceSync::class.java.simpleName, "uploadDaily::${daily.size}::success, source: ${source.getName()}")
                return success
            } catch (e: SyncFailedException) {
                Logger.error(DataSourceSync::class.java.simpleName, "uploadDaily::error - $e, source: ${source.getName()}", e)
                false
            } catch (e: Exception) {
                Logger.error(DataSourceSync::class.java.simpleName, "uploadDaily::error - $e, source: ${source.getName()}", e)
                false
            }
        }
        return false
    }

    /**
     * Builds a JSON body with deviceName, dataSource and, when present, a configuration object. It
     * then PUTs that body to the v5 dataSourceDevice service. If a JSONException occurs while
     * building, it is logged and the request still goes out with the fields already put.
     */
    fun updateDeviceInformation(sourceConfiguration: SourceConfiguration): Boolean {
        val connection = Connection(context)
        val dataObject = JSONObject()

        try {

            dataObject.put("deviceName", sourceConfiguration.getDeviceName())
            dataObject.put("dataSource", sourceConfiguration.getDataSource())
            // When getConfiguration is null, the configuration key is left out of the body
            // entirely.
            sourceConfiguration.getConfiguration()?.also {configuration ->
                val configData = JSONObject()
                // Each map entry is copied as its own key, so the server receives a nested object
                // rather than a string.
                for ((key, value) in configuration) {
                    configData.put(key, value)
                }
                dataObject.put("configuration", configData)
            }

        } catch (e: JSONException) {
            Logger.error(DataSourceSync::class.java.simpleName, e.message, e)
        }

        val payload = Payload(
            body = dataObject.toString(),
            headerValue = Http.HeaderValue.JSON,
            apiKey = Http.getWebServiceHash()
        )

        connection.setupRequest(
            versionPath = "v5/",
            servicePath = "dataSourceDevice",
            httpMethod = Http.Method.PUT,
            headerValue = payload.getHeaderValue(),
            appId = appId,
            appSecret = appSecret
        )

        val response = connection.send(payload.getBody())
        // Success needs a non-null response whose isSuccess is true. A null response falls through
        // to the warning, whose text prefers message, then detail, then "unknown".
        return if (response?.isSuccess == true) {
            true
        } else {
            Logger.warn(
                DataSourceSync::class.java.simpleName,
                "updateDeviceInformation failed::${response?.message ?: response?.detail
                ?: "unknown"}"
            )
            false
        }
    }

    /**
     * Turns a nullable Response into true or an exception. A successful response returns true, an
     * unsuccessful one throws with the server's detail, and null throws with a fixed message. It
     * never returns false.
     */
    @Throws(SyncFailedException::class)
    private fun checkResponse(syncResponse: Response?): Boolean {
        syncResponse?.let {
            if (it.isSuccess) {
                return true
            }
            throw SyncFailedException(syncResponse.detail)
        } ?: throw SyncFailedException("SyncResponse is null")
    }

    /**
     * Exposed so callers can reuse the same token.
     */
    fun getAccessToken(): String = accessToken

    /**
     * Read by DataSourceSyncTask to name log lines and build its preference key.
     */
    fun getDataSource(): Environment = source

}
