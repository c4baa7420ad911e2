package com.garlerex.connector.sdk.network

import android.content.Context
import com.garlerex.connector.sdk.model.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * One HTTP request to the study server: setupRequest opens the connection (URL = base URL + versionPath +
 * servicePath, method, content type, app credentials as Basic authorization); the caller may add headers on
 * urlConnection; send/request perform it.
 */
open class Connection(protected val context: Context) {
    var urlConnection: HttpURLConnection? = null
        private set

    /** The HTTP status of the last request, -1 before one completed. */
    var responseCode: Int = -1
        private set

    fun setupRequest(
        versionPath: String,
        servicePath: String,
        httpMethod: Http.Method,
        headerValue: Http.HeaderValue,
        appId: String,
        appSecret: String
    ) {
        val connection = URL(Http.baseUrl() + versionPath + servicePath).openConnection() as HttpURLConnection
        connection.requestMethod = httpMethod.name
        connection.setRequestProperty("Content-Type", headerValue.value)
        val credentials = Base64.getEncoder().encodeToString("$appId:$appSecret".toByteArray(Charsets.UTF_8))
        connection.setRequestProperty("Authorization", "Basic $credentials")
        urlConnection = connection
    }

    /** Sends the request with the given body. */
    fun send(body: String): Response = perform(body)

    /** Sends the request without a body. */
    fun request(): Response = perform(null)

    private fun perform(body: String?): Response {
        val connection = urlConnection
            ?: return Response(isSuccess = false, message = null, detail = "request not set up", code = null)
        return try {
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            responseCode = connection.responseCode
            if (responseCode in 200..299) {
                Response(true, connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }, null, responseCode)
            } else {
                val error = connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
                Response(false, null, error ?: connection.responseMessage, responseCode)
            }
        } catch (e: IOException) {
            Response(false, null, e.toString(), null)
        } finally {
            connection.disconnect()
        }
    }
}
