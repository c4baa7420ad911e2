package com.garlerex.connector.sdk

import android.content.Context
import app.garlerex.GarlerexClient
import app.upload.DynamicValueUploader
import com.garlerex.connector.sdk.auth.CredentialStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.event.EventListener
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.ConstantValue
import com.garlerex.connector.sdk.model.ConstantValues
import com.garlerex.connector.sdk.model.Response
import com.garlerex.connector.sdk.model.data.Daily
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataCategory
import com.garlerex.connector.sdk.model.data.DataType
import com.garlerex.connector.sdk.model.source.SourceList
import com.garlerex.connector.sdk.model.source.SourceRecord
import com.garlerex.connector.sdk.model.source.SourceRef
import com.garlerex.connector.sdk.model.user.UserInformation
import com.garlerex.connector.sdk.model.user.UserProfile
import com.garlerex.connector.sdk.network.Connection
import com.garlerex.connector.sdk.network.Http
import exceptions.AccessTokenInvalidException
import model.PolicyAcceptance
import model.QuestionnaireData
import org.json.JSONArray
import org.json.JSONObject
import sdk.api.ApiClient
import java.net.URLEncoder
import java.util.Date

/**
 * The core connector: one partner user's access to the v5 services of the study server. The access token is
 * the session stored in CredentialStore (the same token the TSA login stores).
 */
class CoreConnector(
    private val context: Context,
    private val appId: String,
    private val appSecret: String,
    private val partnerUserId: String?,
    private val language: String?
) {
    var eventListener: EventListener? = null

    /** The session's preferences, stored when the session is updated. */
    val authPreferences: Map<String, String?>
        get() = mapOf("partnerUserId" to partnerUserId, "language" to language)

    /** The key the data-source web page is authorized with: the access token. */
    val cdsKey: String?
        get() = getAccessToken()

    /** The stored session token, or null without a session. */
    fun sessionKey(): String? = CredentialStore(context).let { if (it.hasSession()) it.getSessionToken() else null }

    /**
     * The stored token; without one, a token the server issues for the partner user, which is then stored.
     * Null without a session and without a partner user id.
     */
    fun getAccessToken(): String? {
        sessionKey()?.let { return it }
        if (partnerUserId == null) return null
        val response = request(Http.Method.POST, "authenticationToken", Http.HeaderValue.FORM,
            "partnerUserId=" + encode(partnerUserId) + (language?.let { "&language=" + encode(it) } ?: ""))
        val token = if (response.isSuccess) response.message else null
        if (token == null) Logger.warning(javaClass.simpleName, "getAccessToken failed::" + response.detail)
        else setAccessToken(token)
        return token
    }

    fun hasAccessToken(): Boolean = CredentialStore(context).hasSession()

    fun setAccessToken(accessToken: String) = CredentialStore(context).saveCredentials(accessToken, appId, appSecret)

    /** The URL of the page where the user connects a data source. */
    fun getDataSourceUrl(): String? = text(request(Http.Method.GET, "dataSourceUrl?authenticationToken=" +
            encode(authenticationToken()) + (language?.let { "&language=" + encode(it) } ?: ""), Http.HeaderValue.FORM),
        "getDataSourceUrl")

    fun uploadConstantValue(type: Int, value: String): Boolean {
        val dataType = dataTypeOf(type)
        val typed = typedValue(dataType.category, value)
        val body = JSONObject()
            .put("dailyDynamicValueType", type)
            .put("value", if (typed is Date) typed.time else typed)
            .put("valueType", dataType.category.name)
        return request(Http.Method.POST, "constantValues", Http.HeaderValue.JSON, body.toString(), authenticationToken()).isSuccess
    }

    fun getConstantValues(): List<ConstantValues>? =
        text(request(Http.Method.GET, "constantValues?authenticationToken=" + encode(authenticationToken()), Http.HeaderValue.FORM),
            "getConstantValues")?.let { body ->
            objects(JSONArray(body)).map { values ->
                ConstantValues(values.getString("authenticationToken"), objects(values.getJSONArray("data")).map {
                    ConstantValue(it.getString("createdAt"), it.getInt("dailyDynamicValueType"),
                        if (it.isNull("value")) null else it.get("value"), it.getString("valueType"))
                })
            }
        }

    /** Uploads one daily value through the daily upload, its value converted by the category of its type. */
    fun uploadDailyDynamicValue(day: Date, type: Int, value: String): Boolean {
        val token = authenticationToken()
        val dataType = dataTypeOf(type)
        val entry = DailyEntry.create(token, day, Environment.SAMSUNG_HEALTH, dataType, typedValue(dataType.category, value))
        return DynamicValueUploader(context)
            .uploadDailyDynamicValues(token, appId, appSecret, listOf(entry), Environment.SAMSUNG_HEALTH).isSuccess
    }

    fun getDailyDynamicValueCount(): Int? =
        text(request(Http.Method.GET, "dailyDynamicValues/count?authenticationToken=" + encode(authenticationToken()),
            Http.HeaderValue.FORM), "getDailyDynamicValueCount")?.trim()?.toIntOrNull()

    fun uploadUserInformation(profile: UserProfile): Boolean =
        ApiClient(context).updateUserInformation(authenticationToken(), appId, appSecret, profile).data == true

    fun getUserInformation(): List<UserInformation>? =
        ApiClient(context).getUserInformation(authenticationToken(), appId, appSecret).data

    fun deleteUserInformation(): Boolean? =
        request(Http.Method.DELETE, "userInformation", Http.HeaderValue.FORM, null, authenticationToken()).isSuccess

    fun clear() = CredentialStore(context).clearSession()

    /** The data sources the server offers: id, name and logo URL. */
    fun getSourcesInformation(): List<SourceRecord>? =
        text(request(Http.Method.GET, "sources", Http.HeaderValue.FORM), "getSourcesInformation")?.let { body ->
            objects(JSONArray(body)).map { SourceRecord(it.getInt("id"), it.getString("name"), it.optString("logo", null)) }
        }

    /** The data sources the user has connected. */
    fun getDataSourcesInformation(): SourceList? =
        text(request(Http.Method.GET, "sdkDataSource?authenticationToken=" + encode(authenticationToken()), Http.HeaderValue.FORM),
            "getDataSourcesInformation")?.let { body ->
            SourceList(objects(JSONArray(body)).map { SourceRef(it.getInt("dataSource"), it.getString("connectedAt")) })
        }

    fun uploadDynamicQuestionnaireValues(data: QuestionnaireData): Boolean {
        val items = JSONArray()
        for (item in data.items) {
            items.put(JSONObject().put("module", item.module)
                .put("dynamicQuestionnaireValueType", item.dynamicQuestionnaireValueType).put("value", item.value))
        }
        return request(Http.Method.POST, "dynamicQuestionnaireValues", Http.HeaderValue.JSON,
            JSONObject().put("data", items).toString(), authenticationToken()).isSuccess
    }

    /** The policy information as the server's JSON text. */
    fun getPolicyInformation(): String? =
        text(request(Http.Method.GET, "policy?authenticationToken=" + encode(authenticationToken()), Http.HeaderValue.FORM),
            "getPolicyInformation")

    fun uploadPolicyInformation(acceptance: PolicyAcceptance): Boolean =
        request(Http.Method.PUT, "policy", Http.HeaderValue.FORM, "authenticationToken=" + encode(authenticationToken()) +
            "&acceptedPolicyVersion=" + acceptance.acceptedPolicyVersion).isSuccess

    fun encrypt(id: String): String? = GarlerexClient(context, appId, appSecret).encrypt(id)

    private fun authenticationToken(): String = getAccessToken() ?: throw AccessTokenInvalidException()

    /** One v5 request; a token given goes in the authenticationToken header. */
    private fun request(
        httpMethod: Http.Method,
        servicePath: String,
        headerValue: Http.HeaderValue,
        body: String? = null,
        token: String? = null
    ): Response {
        val connection = Connection(context)
        connection.setupRequest("v5/", servicePath, httpMethod, headerValue, appId, appSecret)
        token?.let { connection.urlConnection?.setRequestProperty("authenticationToken", it) }
        return if (body != null) connection.send(body) else connection.request()
    }

    /** The body of a successful response, else null (logged). */
    private fun text(response: Response, name: String): String? {
        if (!response.isSuccess) Logger.warning(javaClass.simpleName, name + " failed::" + response.detail)
        return if (response.isSuccess) response.message else null
    }

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

    private fun encode(value: String): String = URLEncoder.encode(value, "utf-8")

    private companion object {
        /** The daily value types whose category is known; other types carry their value as text. */
        private val DAILY_TYPES = listOf(Daily.code1000, Daily.code1011, Daily.code2001, Daily.code2100, Daily.code2101,
            Daily.code3000, Daily.code5020, Daily.code5024, Daily.code5025, Daily.code5030, Daily.code5043)

        private fun dataTypeOf(type: Int): DataType =
            DAILY_TYPES.firstOrNull { it.code == type } ?: DataType(type, DataCategory.STRING)

        /** A DATE value arrives as epoch milliseconds, as the plug-in's day does. */
        private fun typedValue(category: DataCategory, value: String): Any? = when (category) {
            DataCategory.LONG -> value.toDouble().toLong()
            DataCategory.DOUBLE -> value.toDouble()
            DataCategory.BOOLEAN -> value.toBoolean()
            DataCategory.DATE -> Date(value.toLong())
            else -> value
        }
    }
}
