/*
 * Registers or removes a data source on the server through the SDK's Connection base class. Both
 * public calls hand off to one request builder, which targets the v5 sdkDataSource service with a
 * form header and the app credentials; the only difference between the two calls is the HTTP
 * method. A null context fails with a NullPointerException when the object is built.
 */
package app.upload

import android.content.Context
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.model.Response
import com.garlerex.connector.sdk.network.Connection
import com.garlerex.connector.sdk.network.Http
import java.net.URLEncoder

/**
 * Sends data source requests
 *
 */
class DataSourceConnection(context: Context?) : Connection(context!!) {

    fun sendDataSourceRequest(
        httpMethod: Http.Method,
        accessToken: String,
        appId: String,
        appSecret: String,
        dataSource: Environment
    ): Response? {
        // Request settings are applied to this connection first. Send then transmits the encoded
        // body and returns the SDK's Response, which may be null.
        this.setupRequest("v5/", "sdkDataSource", httpMethod, Http.HeaderValue.FORM, appId, appSecret)
        // The body is form-encoded with two URL-encoded fields, authenticationToken and dataSource,
        // the latter taken from the source name.
        return this.send("authenticationToken=" + URLEncoder.encode(accessToken, "utf-8") + "&dataSource=" + URLEncoder.encode(dataSource.getName(), "utf-8"))
    }

    /**
     * Used by DataSourceSync when a source is registered.
     */
    fun postDataSource(accessToken: String, appId: String, appSecret: String, dataSource: Environment): Response? =
        sendDataSourceRequest(Http.Method.POST, accessToken, appId, appSecret, dataSource)

    /**
     * Used by DataSourceSync when a source is removed.
     */
    fun deleteDataSource(accessToken: String, appId: String, appSecret: String, dataSource: Environment): Response? =
        sendDataSourceRequest(Http.Method.DELETE, accessToken, appId, appSecret, dataSource)
}
