package sdk.api

import android.content.Context
import questionnaire.answer.Answer
import app.date.CipherUtils
import com.google.gson.Gson
import com.garlerex.connector.sdk.core.GarlerexError
import com.garlerex.connector.sdk.core.GarlerexResponse
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.source.SourceRef
import com.garlerex.connector.sdk.model.user.Gender
import com.garlerex.connector.sdk.model.user.UserInformation
import com.garlerex.connector.sdk.model.user.UserProfile
import com.garlerex.connector.sdk.network.Connection
import com.garlerex.connector.sdk.network.Http
import keys.CipherKeys
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import api.request.AnswerRequest
import api.request.AnswersRequest
import api.request.ReminderSettings
import api.request.UserDevice

@Suppress("unused")
class ApiClient(private val context: Context) {
    /**
     * Accepts the app's latest privacy statement
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun acceptAppPrivacyPolicy(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        // Arguments to setupRequest: the "tsa/" prefix, the endpoint path, the HTTP method, the body
        // content type, and the app credentials for the request.
        connection.setupRequest("tsa/", ApiConstants.Endpoint.PARTNER_PRIVACY.toString(), Http.Method.PUT, Http.HeaderValue.FORM, appId, appSecret )

        // Form bodies are URL-encoded, so a token containing "&", "=" or "+" cannot break the
        // parameter list.
        val params =  "accessToken=" + URLEncoder.encode(accessToken, "utf-8")
        val response = connection.send( params)

        // Only an explicit success returns the message. A null response falls into the error
        // branch with "unknown" logged.
        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "acceptAppPrivacyPolicy failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.PRIVACY_POLICY_APP_ACCEPT_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Accepts the study's latest privacy statement
     *
     * @param accessToken
     * @param studyId
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun acceptStudyPrivacyPolicy(
        accessToken: String,
        studyId: Int,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.STUDY_PRIVACY.toString(), Http.Method.PUT, Http.HeaderValue.FORM, appId, appSecret )

        // The study ID is an Int and is appended as plain digits, so it needs no encoding.
        val params =
            "accessToken=" + URLEncoder.encode(accessToken, "utf-8") + "&studyID=" + studyId
        val response = connection.send( params)

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "acceptStudyPrivacyPolicy failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.PRIVACY_POLICY_STUDY_ACCEPT_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Sends the answer to a single question, either as free text or as choice IDs
     *
     * @param accessToken
     * @param questionnaireSessionId
     * @param questionId
     * @param appId
     * @param appSecret
     * @param freeText
     * @param choiceIds
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun submitAnswer(
        accessToken: String,
        questionnaireSessionId: Int,
        questionId: Int,
        appId: String,
        appSecret: String,
        freeText: String?,
        choiceIds: List<Int>?
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.ANSWER.toString(), Http.Method.POST, Http.HeaderValue.JSON, appId, appSecret)

        // Free text takes precedence: a non-null freeText is sent even if choiceIds is also set,
        // and an empty string still counts as an answer. Choice IDs are used only when freeText is
        // null and the list has at least one element.
        val answerRequest: AnswerRequest
            = if (freeText != null)
                AnswerRequest(accessToken, questionId
                , questionnaireSessionId, freeText)
            else if (choiceIds?.isNotEmpty() == true)
                AnswerRequest(accessToken, questionId
                , questionnaireSessionId, choiceIds = choiceIds)
            else {
                val msg = "answer Payload for $accessToken|$questionnaireSessionId|$questionId Incorrect"
                // The logged line leaves the access token out. The detail returned to the caller,
                // built in the line above, includes it.
                Logger.warning(javaClass.simpleName, "answer Payload for $questionnaireSessionId|$questionId Incorrect")
                return GarlerexResponse(
                    error = GarlerexError(ErrorCode.QUESTIONNAIRE_ANSWER_FAILED_PAYLOAD.code, message = msg)
                )
            }
        // Gson leaves null fields out by default, so only the answer form that was set appears in
        // the JSON body.
        val jsonParams = Gson().toJson(answerRequest)

        val response = connection.send( jsonParams)

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "answer for $questionnaireSessionId|$questionId failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.QUESTIONNAIRE_ANSWER_FAILED_REQUEST.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Sends the answers of a questionnaire session
     *
     * @param accessToken
     * @param questionnaireSessionId
     * @param answers
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun submitAnswers(
        accessToken: String,
        questionnaireSessionId: Int,
        answers: List<Answer>,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.ANSWERS.toString(), Http.Method.POST, Http.HeaderValue.JSON, appId, appSecret)

        // The answers list is serialized as given. An empty list is not rejected here and is sent
        // to the server.
        val answersRequest = AnswersRequest(
            accessToken,
            questionnaireSessionId,
            answers
        )
        val jsonParams = Gson().toJson(answersRequest)

        val response = connection.send( jsonParams)

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "answer for $questionnaireSessionId failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.QUESTIONNAIRE_ANSWERS_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Checks the PIN of the user
     *
     * @param accessToken
     * @param pin
     * @param appId
     * @param appSecret
     * @return true on success, false on HTTP 400. In case of other errors, error code and error message are provided.
     */
    fun confirmPin(
        accessToken: String,
        pin: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<Boolean> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.USER_PIN_CONFIRM.toString(), Http.Method.POST, Http.HeaderValue.FORM, appId, appSecret)

        // These locals shadow the parameters and hold the encoded values, so the raw values cannot
        // be used by mistake below.
        val accessToken = URLEncoder.encode(accessToken, "utf-8")
        val pin = URLEncoder.encode(pin, "utf-8")
        val params = "accessToken=$accessToken&pin=$pin"
        val response = connection.send( params)

        // For this endpoint HTTP 400 is a normal outcome meaning the PIN did not match. It becomes
        // a successful response with value false rather than an error. Any other failure,
        // including a null response, is reported as PIN_CONFIRM_FAILED.
        if (response?.isSuccess == true)
            return GarlerexResponse(true)
        else if (response?.code == 400)
            return GarlerexResponse(false)
        else {
            Logger.warning(javaClass.simpleName, "confirmPin failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.PIN_CONFIRM_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Creates a questionnaire session
     *
     * @param accessToken
     * @param studyId
     * @param questionnaireId
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun createQuestionnaireSession(
        accessToken: String,
        studyId: Int,
        questionnaireId: Int,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.QUESTIONNAIRE_SESSION.toString(), Http.Method.POST, Http.HeaderValue.FORM, appId, appSecret)

        // Only the token is encoded. Both IDs are Ints and are appended as plain digits.
        val params =
            "accessToken=" + URLEncoder.encode(accessToken, "utf-8") +
                    "&questionnaireID=" + questionnaireId +
                    "&studyID=" + studyId
        val response = connection.send( params)

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "createQuestionnaireSession for $studyId|$questionnaireId failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.QUESTIONNAIRE_SESSION_CREATE_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets the active questionnaires of the user
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getActiveQuestionnaires(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        val accessToken = URLEncoder.encode(accessToken, "utf-8")
        // GET requests carry the token in the query string. It is encoded first so that characters
        // like "&" or "=" stay inside the value. Example: "a&b" becomes "a%26b".
        connection.setupRequest("tsa/", ApiConstants.Endpoint.ACTIVE_QUESTIONNAIRES.toString() + "?accessToken=" + accessToken, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getActiveQuestionnaires failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.QUESTIONNAIRES_ACTIVE_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets the app's imprint
     *
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getAppImprint(
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.PARTNER_IMPRINT.toString(), Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getAppImprint failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.IMPRINT_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets the app's latest privacy statement
     *
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getAppPrivacyPolicy(
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.PARTNER_PRIVACY.toString(), Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getAppPrivacyPolicy failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.PRIVACY_POLICY_APP_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Checks whether app privacy policy is accepted by the user
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return true if accepted, false on HTTP 420. In case of other errors, error code and error message are provided.
     */
    fun getPrivacyPolicyAcceptance(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<Boolean> {
        val connection = Connection(context)
        // The privacyPolicy path serves three operations chosen by HTTP method: GET fetches the
        // text, POST checks acceptance, and PUT accepts. Changing the method here changes which
        // operation runs.
        connection.setupRequest("tsa/", ApiConstants.Endpoint.PARTNER_PRIVACY.toString(), Http.Method.POST, Http.HeaderValue.FORM, appId, appSecret )

        val params =  "accessToken=" + URLEncoder.encode(accessToken, "utf-8")
        val response = connection.send( params)

        // HTTP 420 means the policy has not been accepted yet and is returned as value false.
        // Every other non-success code becomes an error.
        if (response?.isSuccess == true)
            return GarlerexResponse(true)
        else if (response?.code == 420)
            return GarlerexResponse(false)
        else {
            Logger.warning(javaClass.simpleName, "getPrivacyPolicyAcceptance failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.PRIVACY_POLICY_APP_GET_ACCEPTANCE_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets a questionnaire by ID
     *
     * @param questionnaireId
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getQuestionnaire(
        questionnaireId: Int,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        // The questionnaire ID is appended to the path as a query parameter, and no access token
        // is sent with this request.
        connection.setupRequest("tsa/", ApiConstants.Endpoint.QUESTIONNAIRE.toString() + "?questionnaireID=" + questionnaireId, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getQuestionnaire with id $questionnaireId failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.QUESTIONNAIRE_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets the questionnaire stats of the user
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getQuestionnairesStats(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        val accessToken = URLEncoder.encode(accessToken, "utf-8")
        connection.setupRequest("tsa/", ApiConstants.Endpoint.QUESTIONNAIRES_STATS.toString() + "?accessToken=" + accessToken, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getQuestionnairesStats failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.QUESTIONNAIRES_STATS_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets a study by ID
     *
     * @param studyId
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getStudy(
        studyId: Int,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.STUDY.toString() + "?studyID=" + studyId, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getStudy with id $studyId failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.STUDY_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets the study's latest privacy statement
     *
     * @param studyId
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getStudyPrivacyPolicy(
        studyId: Int,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.STUDY_PRIVACY.toString() + "?studyID=" + studyId, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getStudyPrivacyPolicy failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.PRIVACY_POLICY_STUDY_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets the upcoming questionnaires of the user
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getUpcomingQuestionnaires(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        val accessToken = URLEncoder.encode(accessToken, "utf-8")
        connection.setupRequest("tsa/", ApiConstants.Endpoint.UPCOMING_QUESTIONNAIRES.toString() + "?accessToken=" + accessToken, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getUpcomingQuestionnaires failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.QUESTIONNAIRES_UPCOMING_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * getUserConfiguration
     * Returns the configuration for the current user.
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return ReminderSettings
     */
    fun getUserConfiguration(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<ReminderSettings> {
        // Everything in this block is inside the catch, so a connection exception is reported with
        // the same PAYLOAD code as a Gson JsonSyntaxException.
        try {
            val connection = Connection(context)
            val accessToken = URLEncoder.encode(accessToken, "utf-8")
            connection.setupRequest("tsa/", ApiConstants.Endpoint.USER_CONFIGURATION.toString() + "?accessToken=" + accessToken, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)
            val response = connection.request()

            // A success with an empty or null body is handled as a request failure. This is needed
            // because Gson would otherwise return null for an empty string.
            if (response?.isSuccess == true && !response.message.isNullOrEmpty()) {
                Logger.debug(javaClass.simpleName, "getUserConfiguration::" + response.message)
                val jsonParser = Gson()
                val userConfig = jsonParser.fromJson<ReminderSettings>(
                    response.message,
                    ReminderSettings::class.java
                )
                return GarlerexResponse(userConfig)
            } else {
                // Unlike the other methods, the log line also includes the response message, which
                // may be null on failure.
                val msg = "getUserConfiguration failed::${response?.message ?: "unknown"}::" + (response?.detail ?: "unknown")
                Logger.warning(javaClass.simpleName, msg)
                return GarlerexResponse(
                    error = GarlerexError(ErrorCode.USER_CONFIG_GET_FAILED_REQUEST.code, response?.code, response?.detail)
                )
            }
        } catch (e: Throwable) {
            Logger.error(javaClass.simpleName, e.message, e)
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.USER_CONFIG_GET_FAILED_PAYLOAD.code, message = e.message)
            )
        }
    }

    /**
     * Gets the information stored for the current user: partner user ID, height, weight, birth date, gender,
     * postal code and connected sources.
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return list of user information. In case of error, error code and error message are provided.
     */
    fun getUserInformation(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<List<UserInformation>> {
        val connection = Connection(context)
        // The token is URL-encoded into the query, as in the other GET methods.
        connection.setupRequest("tsa/", ApiConstants.Endpoint.USER_INFORMATION.toString() + "?accessToken=" + URLEncoder.encode(accessToken, "utf-8"), Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)
        val response = connection.request()

        if (response?.isSuccess == true) {
            val userInfos = arrayListOf<UserInformation>()

            // the response content is encrypted
            val userInfo = response.message?.let { CipherUtils.decrypt(it, CipherKeys.key()) }?.let { JSONObject(it) }

            if (null != userInfo){
                // A missing key yields null through the fallback instead of an empty string.
                val partnerUserId = userInfo.optString("partnerUserID", null)
                // Height -1 is the marker for "absent", so a stored value of -1 also becomes null.
                // optInt also accepts numeric strings and truncates fractions: 180.7 is read as
                // 180.
                val h = userInfo.optInt("height", -1)
                val height: Int? = if (-1 != h) h else null
                // Weight uses -1.0 as the marker for "absent". A missing or non-numeric weight
                // falls back to -1.0 and is therefore reported as null.
                val w = userInfo.optDouble("weight", -1.0)
                val weight: Double? = if (-1.0 != w) w else null
                val birthdate = userInfo.optString("birthdate", null)
                val gender = userInfo.optString("gender", null)
                val postalCode = userInfo.optString("postalCode", null)
                val connectedSources: JSONArray?
                    = if (userInfo.has("connectedSources")) {
                        userInfo.getJSONArray("connectedSources")
                    } else {
                        null
                    }

                val sources = arrayListOf<SourceRef>()

                if (null != connectedSources) {

                    val len = connectedSources.length()

                    for (u in 0 until len) {
                        val connectedSource = connectedSources.getJSONObject(u)

                        if (connectedSource != null) {
                            // These hard casts require dataSource to be a JSON integer small
                            // enough to parse as Int, and connectedAt to be a JSON string. Any
                            // other type throws ClassCastException, and one bad entry aborts the
                            // whole call.
                            val dataSource = connectedSource["dataSource"] as Int
                            val connectedAt = connectedSource["connectedAt"] as String

                            sources.add(SourceRef(dataSource, connectedAt))
                        }

                    }
                }

                val parsedGender = Gender.fromValue(gender)
                // The token stored in UserInformation is the one given by the caller, not a
                // URL-encoded copy.
                userInfos.add(UserInformation(accessToken, partnerUserId, height, weight, birthdate, parsedGender, postalCode, sources))

            }
            // On success the list holds at most one entry. It is empty when there was nothing to
            // decrypt, so callers must not assume index 0 exists.
            return GarlerexResponse(userInfos)

        } else {
            Logger.warning(javaClass.simpleName, "getUserInformation failed::" + response?.detail)
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.USER_INFO_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Gets the studies of the user
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun getUserStudies(
        accessToken: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        val accessToken = URLEncoder.encode(accessToken, "utf-8")
        connection.setupRequest("tsa/", ApiConstants.Endpoint.STUDIES.toString() + "?accessToken=" + accessToken, Http.Method.GET, Http.HeaderValue.FORM, appId, appSecret)

        val response = connection.request()

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "getUserStudies failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.STUDIES_GET_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Leave study by ID
     *
     * @param accessToken
     * @param studyId
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun leaveStudy(
        accessToken: String,
        studyId: Int,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.STUDY_DEREGISTER.toString(), Http.Method.PUT, Http.HeaderValue.FORM, appId, appSecret )

        val params =  "accessToken=" + URLEncoder.encode(accessToken, "utf-8") + "&studyID=" + studyId
        val response = connection.send( params)

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "leaveStudy failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.STUDY_LEAVE_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Logs the user in.
     *
     * @param userId
     * @param pin
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun login(
        userId: String,
        pin: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.LOGIN.toString(), Http.Method.POST, Http.HeaderValue.FORM, appId, appSecret)

        val userId = URLEncoder.encode(userId, "utf-8")
        val pin = URLEncoder.encode(pin, "utf-8")
        val params = "userID=$userId&pin=$pin"
        val response = connection.send( params)

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "Login failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.LOGIN_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Registers the user.
     *
     * @param userId
     * @param pin
     * @param appId
     * @param appSecret
     * @return response message as String. In case of error, error code and error message are provided.
     */
    fun register(
        userId: String,
        pin: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<String> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.USER.toString(), Http.Method.PUT, Http.HeaderValue.FORM, appId, appSecret)

        val userId = URLEncoder.encode(userId, "utf-8")
        val pin = URLEncoder.encode(pin, "utf-8")
        val params = "userID=$userId&pin=$pin"
        val response = connection.send( params)

        if (response?.isSuccess == true)
            return GarlerexResponse(response.message)
        else {
            Logger.warning(javaClass.simpleName, "Register failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.REGISTRATION_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * Creates the PIN for the current user.
     *
     * @param accessToken
     * @param pin
     * @param appId
     * @param appSecret
     * @return true, in case of success. In case of error, error code and error message are provided.
     */
    fun storePin(
        accessToken: String,
        pin: String,
        appId: String,
        appSecret: String
    ): GarlerexResponse<Boolean> {
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.USER_PIN_STORE.toString(), Http.Method.PUT, Http.HeaderValue.FORM, appId, appSecret)

        val accessToken = URLEncoder.encode(accessToken, "utf-8")
        val pin = URLEncoder.encode(pin, "utf-8")
        val params = "accessToken=$accessToken&pin=$pin"
        val response = connection.send( params)

        if (response?.isSuccess == true)
            return GarlerexResponse(true)
        else {
            Logger.warning(javaClass.simpleName, "storePin failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.PIN_STORE_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * updateUserConfiguration
     * Update the user configuration.
     *
     * @param accessToken
     * @param userConfiguration
     * @param appId
     * @param appSecret
     * @return Boolean
     */
    fun updateUserConfiguration(
        accessToken: String,
        userConfiguration: ReminderSettings,
        appId: String,
        appSecret: String

    ): GarlerexResponse<Boolean> {
        try{
            val connection = Connection(context)
            val accessToken = URLEncoder.encode(accessToken, "utf-8")
            // The configuration is serialized before the connection is configured. A Gson failure
            // is therefore caught below as a payload error, before any request is made.
            val jsonParams = Gson().toJson(userConfiguration)

            connection.setupRequest(
                "tsa/",
                ApiConstants.Endpoint.USER_CONFIGURATION.toString(),
                Http.Method.PUT,
                Http.HeaderValue.JSON,
                appId,
                appSecret
            )

            // The token goes in a request header, not the body, so it has to be set after
            // setupRequest on the connection setupRequest prepared. If urlConnection is null, the safe
            // call skips the header without any error.
            connection.urlConnection?.setRequestProperty("accessToken", accessToken)

            val response = connection.send(jsonParams)
            if (response?.isSuccess == true)
                return GarlerexResponse(true)
            else {
                Logger.warning(javaClass.simpleName, "updateUserConfiguration failed::" + (response?.detail ?: "unknown"))
                // Request failures return value false together with the error. The catch below
                // returns no value, so callers see false or null depending on where the call
                // failed.
                return GarlerexResponse(
                    false,
                    error = GarlerexError(ErrorCode.USER_CONFIG_UPDATE_FAILED_REQUEST.code, response?.code, response?.detail)
                )
            }
        } catch (e: Throwable) {
            Logger.error(javaClass.simpleName, e.message, e)
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.USER_CONFIG_UPDATE_FAILED_PAYLOAD.code, message = e.message)
            )
        }
    }

    /**
     * updateUserDevice
     * Update the user device.
     *
     * @param accessToken
     * @param fcmRegistrationId
     * @param hmsPushToken
     * @param appId
     * @param appSecret
     * @return Boolean
     */
    fun updateUserDevice(
        accessToken: String,
        fcmRegistrationId: String?,
        hmsPushToken: String?,
        appId: String,
        appSecret: String

    ): GarlerexResponse<Boolean> {
        try{
            val connection = Connection(context)
            val accessToken = URLEncoder.encode(accessToken, "utf-8")
            val userDevice = UserDevice(fcmRegistrationId, hmsPushToken)
            // Either push token may be null. Gson then leaves that field out of the body instead
            // of sending an explicit null.
            val jsonParams = Gson().toJson(userDevice)

            connection.setupRequest(
                "tsa/",
                ApiConstants.Endpoint.USER_DEVICE.toString(),
                Http.Method.PUT,
                Http.HeaderValue.JSON,
                appId,
                appSecret
            )

            // The header holds the URL-encoded token, because the local accessToken above shadows
            // the parameter.
            connection.urlConnection?.setRequestProperty("accessToken", accessToken)

            val response = connection.send( jsonParams)

            if (response?.isSuccess == true)
                return GarlerexResponse(true)
            else {
                Logger.warning(javaClass.simpleName, "updateUserDevice failed::" + (response?.detail ?: "unknown"))
                return GarlerexResponse(
                    false,
                    error = GarlerexError(ErrorCode.USER_DEVICE_UPDATE_FAILED_REQUEST.code, response?.code, response?.detail)
                )
            }
        } catch (e: Throwable) {
            Logger.error(javaClass.simpleName, e.message, e)
            return GarlerexResponse(
                error = GarlerexError(ErrorCode.USER_DEVICE_UPDATE_FAILED_PAYLOAD.code, message = e.message)
            )
        }
    }


    /**
     * Update user information
     *
     * @param accessToken
     * @param appId
     * @param appSecret
     * @param user
     * @return true, in case of success. False in case of error.
     */
    fun updateUserInformation(
        accessToken: String,
        appId: String,
        appSecret: String,
        user: UserProfile
    ): GarlerexResponse<Boolean> {
        // Built with org.json rather than Gson. JSONObject.put with a null value removes the key,
        // so null profile fields are left out of the body.
        val userInfo = JSONObject()

        try {
            userInfo.put("height", user.height)
            userInfo.put("weight", user.weight)
            userInfo.put("birthdate", user.birthdate)
            userInfo.put("gender", user.gender)
            userInfo.put("postalCode",  user.postalCode)
        } catch (e: JSONException) {
            Logger.error(javaClass.simpleName, e.message, e)
        }

        // The payload must be built before setupRequest, since its type can change from JSON to
        // ENCRYPTED during construction. setupRequest then uses payload.type rather than the JSON
        // constant.
        val payload = Payload(userInfo.toString(), Http.HeaderValue.JSON)
        val connection = Connection(context)
        connection.setupRequest("tsa/", ApiConstants.Endpoint.USER_INFORMATION.toString(), Http.Method.PUT, payload.type, appId, appSecret)

        // Here the header carries the token exactly as the caller passed it, without URL encoding.
        connection.urlConnection?.setRequestProperty("accessToken", accessToken)

        val response = connection.send(payload.content)

        if (response?.isSuccess == true)
            return GarlerexResponse(true)
        else {
            Logger.warning(javaClass.simpleName, "updateUserInformation failed::" + (response?.detail ?: "unknown"))
            return GarlerexResponse(
                false,
                error = GarlerexError(ErrorCode.USER_INFO_UPDATE_FAILED.code, response?.code, response?.detail)
            )
        }
    }

    /**
     * The companion object is named ApiConstants, which is why the methods above refer to
     * ApiConstants.Endpoint.
     */
    companion object ApiConstants {
        /**
         * Each path is relative and is passed to setupRequest after the "tsa/" prefix. It is private,
         * so only this class builds requests.
         */
        private enum class Endpoint(private val path: String) {
            LOGIN("login"),
            USER("user"),
            USER_PIN_STORE("user/pin/store"),
            USER_PIN_CONFIRM("user/pin/confirm"),
            USER_CONFIGURATION("userConfiguration"),
            USER_DEVICE("user/device"),
            PARTNER_IMPRINT("imprint"),
            PARTNER_PRIVACY("privacyPolicy"),
            STUDY_PRIVACY("study/privacyPolicy"),
            STUDY_DEREGISTER("study/deregister"),
            STUDY("study"),
            STUDIES("studies"),
            USER_INFORMATION("userInformation"),
            QUESTIONNAIRE("questionnaire"),
            UPCOMING_QUESTIONNAIRES("questionnaires/upcoming"),
            ACTIVE_QUESTIONNAIRES("questionnaires/active"),
            QUESTIONNAIRES_STATS("questionnaires/stats"),
            QUESTIONNAIRE_SESSION("questionnaireSession"),
            ANSWERS("answers"),
            ANSWER("answer");

            /**
             * Returns the bare path so call sites can concatenate query strings directly. Example:
             * STUDY plus "?studyID=7" gives "study?studyID=7".
             */
            override fun toString(): String {
                return path
            }

        }

        /**
         * These codes are placed in each GarlerexError returned to callers, so renumbering one
         * changes what callers receive. The hundreds group the area: 901 login, 902 registration,
         * 903 PIN, 904 imprint and privacy policies, 905 studies, 906 questionnaires, 907 answers,
         * 908 user information, configuration and device.
         */
        enum class ErrorCode(val code: Int) {
            ACCESS_TOKEN_INVALID(90001),
            PSEUDONYM_NOT_FOUND(90002),
            LOGIN_FAILED(90101),
            REGISTRATION_FAILED(90201),
            PIN_STORE_FAILED(90301),
            PIN_CONFIRM_FAILED(90311),
            PIN_LOAD_FAILED(90321),
            IMPRINT_GET_FAILED(90401),
            PRIVACY_POLICY_APP_GET_FAILED(90411),
            PRIVACY_POLICY_APP_GET_ACCEPTANCE_FAILED(90412),
            PRIVACY_POLICY_APP_ACCEPT_FAILED(90421),
            PRIVACY_POLICY_STUDY_GET_FAILED(90431),
            PRIVACY_POLICY_STUDY_ACCEPT_FAILED(90441),
            STUDIES_GET_FAILED(90501),
            STUDY_GET_FAILED(90511),
            STUDY_LEAVE_FAILED(90521),
            QUESTIONNAIRE_GET_FAILED(90601),
            QUESTIONNAIRES_UPCOMING_GET_FAILED(90611),
            QUESTIONNAIRES_ACTIVE_GET_FAILED(90621),
            QUESTIONNAIRES_STATS_GET_FAILED(90631),
            QUESTIONNAIRE_SESSION_CREATE_FAILED(90641),
            /**
             * Within a group, a code ending in 1 marks a request failure, 2 a payload failure and
             * 3 an unknown failure.
             */
            QUESTIONNAIRE_ANSWER_FAILED_REQUEST(90701),
            QUESTIONNAIRE_ANSWER_FAILED_PAYLOAD(90702),
            QUESTIONNAIRE_ANSWER_FAILED_UNKNOWN(90703),
            QUESTIONNAIRE_ANSWERS_FAILED(90711),
            USER_INFO_UPDATE_FAILED(90801),
            USER_INFO_GET_FAILED(90811),
            USER_CONFIG_GET_FAILED_REQUEST(90821),
            USER_CONFIG_GET_FAILED_PAYLOAD(90822),
            USER_CONFIG_GET_FAILED_UNKNOWN(90823),
            USER_CONFIG_UPDATE_FAILED_REQUEST(90831),
            USER_CONFIG_UPDATE_FAILED_PAYLOAD(90832),
            USER_CONFIG_UPDATE_FAILED_UNKNOWN(90833),
            USER_DEVICE_UPDATE_FAILED_REQUEST(90841),
            USER_DEVICE_UPDATE_FAILED_PAYLOAD(90842),
            USER_DEVICE_UPDATE_FAILED_UNKNOWN(90843)
        }
    }

    /**
     * Wraps a request body and, on construction, tries to encrypt it with CipherUtils and
     * CipherKeys.key(). Read content and type only after construction, because init may replace
     * both. If encryption returns null, the plain content and the type given by the caller are
     * kept, so the body can go out unencrypted.
     */
    data class Payload(var content: String, var type: Http.HeaderValue) {

        // switches to the encrypted content type when encryption succeeds
        init {
            val encContent = CipherUtils.encrypt(content, CipherKeys.key())
            // Content and type are switched together, so the content type sent always matches the
            // body. Changing only one would label plaintext as encrypted or the reverse.
            if (encContent != null) {
                content = encContent
                type = Http.HeaderValue.ENCRYPTED
            }
        }
    }
}
