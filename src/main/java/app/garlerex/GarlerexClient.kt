package app.garlerex

import android.content.Context
import sdk.api.ApiClient
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.auth.CredentialStore
import com.garlerex.connector.sdk.core.GarlerexError
import com.garlerex.connector.sdk.core.GarlerexResponse
import com.garlerex.connector.sdk.encryption.EncryptionManager
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.user.UserInformation
import com.garlerex.connector.sdk.model.user.UserProfile
import app.date.CipherUtils
import exceptions.AccessTokenInvalidException
import exceptions.MissingAccessTokenException
import keys.CipherKeys
import questionnaire.answer.Answer
import api.request.ReminderSettings
import java.io.UnsupportedEncodingException

/**
 * GarlerexClient Class.
 * Performs the calls to the server.
 */
class GarlerexClient(private val context: Context, private val appId: String, private val appSecret: String) {

    /**
     * The flag is set only after initialize returns. If initialize throws, the flag stays false
     * and the constructor fails with that exception.
     */
    private fun initSdk() {
        AuthPreferences.initialize(context)
        sdkInitialized = true

    }

    /**
     * Runs AuthPreferences.initialize at most once per process, as the shared flag allows. This
     * lets the preference-based calls such as getStoredPin and savePin find it ready.
     */
    init {
        if (!sdkInitialized) {
            initSdk()
        }
    }

    /**
     * Retrieves the locally stored pin.
     *
     * @return The locally stored user pin.
     */
    fun getStoredPin(): GarlerexResponse<String> {
        // Any throwable from the preference read becomes an error response carrying
        // PIN_LOAD_FAILED and the throwable's message.
        return try {
            // An empty stored value is reported as null data. A pin saved as "" therefore cannot
            // be told apart from no pin at all.
            val pin = AuthPreferences.get(PREF_PIN, "")
            GarlerexResponse(data = if (pin.isNotEmpty()) pin else null)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PIN_LOAD_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Retrieves the locally stored pseudonym.
     *
     * @return The locally stored user pseudonym.
     */
    fun getStoredPseudonym(): GarlerexResponse<String> {
        // A read failure is reported as PSEUDONYM_NOT_FOUND, while a pseudonym that was never
        // stored gives null data and no error.
        return try {
            // As with the pin, an empty stored pseudonym comes back as null data with no error.
            val pseudonym = AuthPreferences.get(PREF_PSEUDONYM, "")
            GarlerexResponse(data = if (pseudonym.isNotEmpty()) pseudonym else null)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PSEUDONYM_NOT_FOUND.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Performs the user login with the pin credential. This method must be called before any other user-related operation.
     *
     * @param userId Login id of user to log in.
     * @param pin pin associated with the user.
     * @return The access token to be used in all user-related methods.
     */
    @Throws(UnsupportedEncodingException::class, MissingAccessTokenException::class)
    fun loginWithPin(userId: String,
                     pin: String,
                     networkEncryption: Boolean?
    ): GarlerexResponse<String> {
        // The login calls refuse to run until AuthPreferences has been initialized. They signal
        // this with MissingAccessTokenException instead of an error response.
        if (!sdkInitialized) throw MissingAccessTokenException()
        try {
            var encryptedPin  = pin
            // Only an explicit false triggers this step; null and true both send the pin exactly
            // as given. With false, the pin is run through CipherUtils.decrypt with the client
            // key, and a null result ends the login with ENCRYPTION_FAILED before any network call
            // is made.
            if (networkEncryption!=null && networkEncryption == false){
                encryptedPin =
                    CipherUtils.decrypt(pin,  CipherKeys.getCipherKey())
                        ?: return GarlerexResponse(
                            error = GarlerexError(
                                EncryptionManager.Constants.EncryptionError.ENCRYPTION_FAILED.code,
                                message = "unable to encrypt pin."
                            )
                        )

            }
            // A new ApiClient is built for every request in this class; no client instance is kept
            // between calls.
            val response = ApiClient(context).login(userId, encryptedPin, appId, appSecret)
            // Credentials are saved only when the server returned data. A failed login leaves any
            // previously stored tokens in place, and the CredentialStore-based methods keep using
            // them.
            response.data?.let {
                val credentialStore = CredentialStore(context)
                credentialStore.saveCredentials(it, appId, appSecret)
            }
            return response
        } catch (invalidAccessToken: AccessTokenInvalidException) {
            Logger.logError(GarlerexClient.javaClass.simpleName, invalidAccessToken.message, invalidAccessToken)
            return GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.ACCESS_TOKEN_INVALID.code,
                    message = invalidAccessToken.message
                )
            )
        }
    }

    /**
     * Performs the user login with the pseudonym credential. This method must be called before any other user-related operation.
     *
     * @param userId Login id of user to log in.
     * @param pin pin associated with the user.
     * @return The access token to be used in all user-related methods.
     */
    @Throws(UnsupportedEncodingException::class, MissingAccessTokenException::class)
    fun loginWithPseudonym(
        userId: String,
        pin: String,
        networkEncryption: Boolean?
    ): GarlerexResponse<String> {
        // Same precondition as loginWithPin.
        if (!sdkInitialized) throw MissingAccessTokenException()
        try {
            var encryptedPseudonym  = pin
            // Same rule as loginWithPin: only an explicit false runs the value through
            // CipherUtils.decrypt with the client key, and a null result returns ENCRYPTION_FAILED
            // without contacting the server.
            if (networkEncryption!=null && networkEncryption == false){
                encryptedPseudonym =
                    CipherUtils.decrypt(pin,  CipherKeys.getCipherKey())
                        ?: return GarlerexResponse(
                            error = GarlerexError(
                                EncryptionManager.Constants.EncryptionError.ENCRYPTION_FAILED.code,
                                message = "unable to encrypt pin."
                            )
                        )

            }
            // This path sends the value through ApiClient.register rather than login, then stores
            // the returned data as credentials in the same way.
            val response = ApiClient(context).register(userId, encryptedPseudonym, appId, appSecret)
            // As in loginWithPin, nothing is stored when the response carries no data.
            response.data?.let {
                val credentialStore = CredentialStore(context)
                credentialStore.saveCredentials(it, appId, appSecret)
            }
            return response
        } catch (invalidAccessToken: AccessTokenInvalidException) {
            Logger.logError(GarlerexClient.javaClass.simpleName, invalidAccessToken.message, invalidAccessToken)
            return GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.ACCESS_TOKEN_INVALID.code,
                    message = invalidAccessToken.message
                )
            )
        }
    }

    /**
     * Stores the pin locally.
     *
     * @param pin The pin to be stored locally.
     */

    fun savePin(pin: String): GarlerexResponse<Boolean> {
        return try {
            // A failed write is reported as data = false, not through the error field. Callers
            // must check the boolean to detect it.
            AuthPreferences.put(PREF_PIN, pin)
            GarlerexResponse(data = true)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(data = false)
        }
    }

    /**
     * Stores the pseudonym locally.
     *
     * @param pseudonym The pseudonym to be stored as preference value.
     */
    fun savePseudonym(pseudonym: String): GarlerexResponse<Boolean> {
        return try {
            // Same failure contract as savePin: data = false, no error.
            AuthPreferences.put(PREF_PSEUDONYM, pseudonym)
            GarlerexResponse(data = true)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(data = false)

        }
    }

    /**
     * Uploads the pin to the server.
     *
     * @param accessToken
     * @param pin The pin to be used as the new pin for the user.
     * @return true if successful, false otherwise.
     */
    fun uploadPin(accessToken: String, pin: String): GarlerexResponse<Boolean> {
        return try {
            // The server response is returned as is. Only a thrown failure becomes
            // PIN_STORE_FAILED.
            ApiClient(context).storePin(accessToken, pin, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PIN_STORE_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Stores the provided user settings for the currently logged in user.
     *
     * @param userConfiguration current [ReminderSettings] object returned from previous getUserConfiguration() call
     * (with adjusted values).
     * @return true if successful, false otherwise.
     */
    fun updateUserConfiguration(userConfiguration: ReminderSettings): GarlerexResponse<Boolean> {
        return try {
            // Tokens are read from CredentialStore at call time, so this acts for whichever user
            // the last successful login stored. Any throwable, including one from reading the
            // tokens, becomes USER_CONFIG_UPDATE_FAILED_UNKNOWN.
            val credentialStore = CredentialStore(context)
            val accessToken = credentialStore.getSessionToken()
            val refreshToken = credentialStore.getRefreshToken()
            val tokenPart =  credentialStore.getTokenPart()

            return ApiClient(context).updateUserConfiguration(
                accessToken,
                userConfiguration,
                refreshToken,
                tokenPart)

        } catch (throwable: Throwable) {
            Logger.logError(javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.USER_CONFIG_UPDATE_FAILED_UNKNOWN.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Updates the registered instance on the server with the specified client instance id and the new instance name.
     *
     * @param instanceId The client instance id to be updated.
     * @param instanceName The instance name to be updated.
     * @return true if successful, false otherwise.
     */
    fun updateUserDevice(
        instanceId: String?,
        instanceName: String?
    ): GarlerexResponse<Boolean> {
        return try {
            // Reads the stored tokens the same way as updateUserConfiguration. Null instanceId and
            // instanceName are passed on to ApiClient unchanged.
            val credentialStore = CredentialStore(context)
            val accessToken = credentialStore.getSessionToken()
            val refreshToken = credentialStore.getRefreshToken()
            val tokenPart =  credentialStore.getTokenPart()

            ApiClient(context).updateUserDevice(
                    accessToken,
                    instanceId,
                    instanceName,
                    refreshToken,
                    tokenPart)
        } catch (throwable: Throwable) {
            Logger.logError(javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.USER_DEVICE_UPDATE_FAILED_UNKNOWN.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Updates the user's personal details.
     *
     * @param user the  UserProfile object with the updated details.
     * @return true if successful, false otherwise.
     */
    fun updateUser(
        user: UserProfile
    ): GarlerexResponse<Boolean> {
        return try {
            // Unlike the other methods that read CredentialStore, this one catches only
            // AccessTokenInvalidException. Any other failure propagates to the caller.
            val credentialStore = CredentialStore(context)
            val accessToken = credentialStore.getSessionToken()
            val refreshToken = credentialStore.getRefreshToken()
            val tokenPart =  credentialStore.getTokenPart()
            ApiClient(context).updateUserInformation(
                    accessToken,
                    refreshToken,
                    tokenPart,
                    user)

        } catch (invalidAccessToken: AccessTokenInvalidException) {
            Logger.logError(GarlerexClient.javaClass.simpleName, invalidAccessToken.message, invalidAccessToken)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.ACCESS_TOKEN_INVALID.code,
                    message = invalidAccessToken.message
                )
            )
        }
    }

    /**
     * Marks the app privacy policy as accepted by the user.
     *
     * @param accessToken
     * @return true if successful, false otherwise.
     */
    fun acceptPrivacyPolicy(accessToken: String): GarlerexResponse<String> {
        return try {
            // Here the access token comes from the caller, not from CredentialStore, and is sent
            // together with appId and appSecret.
            ApiClient(context).acceptAppPrivacyPolicy(accessToken,appId,appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PRIVACY_POLICY_APP_ACCEPT_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Marks the study privacy policy as accepted by the user.
     *
     * @param studyId
     * @param accessToken
     * @return true if successful, false otherwise.
     */
    fun acceptStudyPrivacyPolicy(accessToken: String, studyId: Int): GarlerexResponse<String> {
        return try {
            ApiClient(context).acceptStudyPrivacyPolicy(accessToken, studyId,appId,appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PRIVACY_POLICY_STUDY_ACCEPT_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Answers the specified questionnaire question with the specified personal details id/value pairs.
     *
     * @param accessToken
     * @param questionnaireId the specified questionnaire id.
     * @param questionId the specified question id.
     * @param choiceId a personal details selection.
     * @return true if successful, false otherwise.
     */
    fun answerQuestionnaire(
        accessToken: String,
        questionnaireId: Int,
        questionId: Int,
        choiceId: Int
    ): GarlerexResponse<String>  {
        // The single choice is wrapped in a one-element list, so this behaves exactly like
        // answerQuestionnaireWithChoices called with one id.
        return answerQuestionnaireWithChoices(
            accessToken,
            questionnaireId,
            questionId,
            listOf(choiceId)
        )
    }

    /**
     * Answers the specified questionnaire question with the specified personal details id/value pairs.
     *
     * @param accessToken
     * @param questionnaireId the specified questionnaire id.
     * @param questionId the specified question id.
     * @param freeText free text value.
     * @return true if successful, false otherwise.
     */
    fun answerQuestionnaireWithText(
        accessToken: String,
        questionnaireId: Int,
        questionId: Int,
        freeText: String
    ): GarlerexResponse<String>  {

        return try {
            // Text answers pass null for the choice list, and the choice path passes null for the
            // text. Each request therefore carries exactly one of the two.
            ApiClient(context).submitAnswer(accessToken, questionnaireId, questionId,  appId, appSecret, freeText, null)
        } catch (throwable: Throwable) {
            Logger.logStackTrace(GarlerexClient.javaClass.simpleName, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRE_ANSWER_FAILED_UNKNOWN.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Answers the specified questionnaire question with the specified personal details id/value pairs.
     *
     * @param accessToken
     * @param questionnaireId the specified questionnaire id.
     * @param questionId the specified question id.
     * @param choiceIds list of personal details selection(s).
     * @return true if successful, false otherwise.
     */
    fun answerQuestionnaireWithChoices(
        accessToken: String,
        questionnaireId: Int,
        questionId: Int,
        choiceIds: List<Int>
    ): GarlerexResponse<String>  {
        return try {
            // The choice list is forwarded as given, so an empty list is sent unchanged and is not
            // rejected here.
            ApiClient(context).submitAnswer(accessToken, questionnaireId,
         questionId, appId, appSecret, null, choiceIds)

        } catch (throwable: Throwable) {
            Logger.logStackTrace(GarlerexClient.javaClass.simpleName, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRE_ANSWER_FAILED_UNKNOWN.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Answers multiple personal details question.
     *
     * @param questionnaireId
     * @param accessToken
     * @param answers
     */
    fun submitQuestionnaireAnswers(
        accessToken: String, questionnaireId: Int,
        answers: List<Answer>
    ): GarlerexResponse<String>  {
        return try {
            // All answers go in one request. A thrown failure is reported once as
            // QUESTIONNAIRE_ANSWERS_FAILED for the whole list.
            ApiClient(context).submitAnswers(accessToken, questionnaireId, answers, appId, appSecret)

        } catch (throwable: Throwable) {
            Logger.logStackTrace(GarlerexClient.javaClass.simpleName, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRE_ANSWERS_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Confirms the specified pin for the current user.
     *
     * @param accessToken
     * @param pin
     */
    fun confirmPin(accessToken: String, pin: String): GarlerexResponse<Boolean>  {
        return try {
            ApiClient(context).confirmPin(accessToken, pin, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)

            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PIN_CONFIRM_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Create a questionnaire session for the questionnaire with the specified id.
     *
     * @param accessToken
     * @param studyId
     * @param questionnaireId
     * @return The questionnaire session id.
     */
    fun createQuestionnaireSession(accessToken: String,
                                   studyId: Int, questionnaireId: Int): GarlerexResponse<String>  {
        return try {
            ApiClient(context).createQuestionnaireSession(accessToken,
                studyId, questionnaireId, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logStackTrace(GarlerexClient.javaClass.simpleName, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRE_SESSION_CREATE_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }
    /**
     *
     * This function encrypts the given content using client key. If encryption fails, null is returned.
     *
     * @param content the content required to be encrypted.
     * @return a encrypted string.
     */
    fun encrypt(
        content: String
    ): String? {
        // Only Exception is caught, so Errors propagate instead of becoming null, unlike the
        // Throwable catches in the network methods.
        return try {
            CipherUtils.encrypt(content, CipherKeys.getCipherKey())
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     *
     * This function encrypts the given content using key. If encryption fails, null is returned.
     *  Without a key, the default key from [CipherKeys] is used.
     * @param content the content required to be encrypted.
     * @param key string type key used to encryption.
     * @return a encrypted string.
     */
    fun encryptWithKey(
        content: String,
        key: String? =null
    ): String? {
        return try {
            // A null key selects CipherKeys.getRandomKey(), not the getCipherKey() used by encrypt
            // and decrypt. Output from this branch is therefore not produced with the client key.
            if (key == null) {
                CipherUtils.encrypt(content, CipherKeys.getRandomKey())
            }else{
                CipherUtils.encrypt(content, key)
            }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     *
     * This function decrypts the given content using client key. If decryption fails, null is returned.
     *
     * @param content encrypted string.
     * @return the decrypted string of the input.
     */
    fun decrypt(
        content: String
    ): String? {
        // Both a null from CipherUtils.decrypt and a thrown exception end as null, so callers
        // cannot tell the two cases apart.
        return try {
            CipherUtils.decrypt(
                content,
                CipherKeys.getCipherKey()
            )
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     *
     * This function decrypts migration data, which was encrypted with the default key of
     * [encryptWithKey]. If decryption fails, null is returned.
     *
     * @param content encrypted string.
     * @return the decrypted string of the input.
     */
    fun decryptMigrationData(
        content: String
    ): String? {
        return try {
            CipherUtils.decrypt(content, CipherKeys.getRandomKey())
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /**
     * Fetches all the active questionnaires for the specified user and client.
     *
     * @param accessToken access token to ensure active questionnaires are fetched.
     * @return Json.
     */
    fun getActiveQuestionnaires(accessToken: String): GarlerexResponse<String>  {
        return try {
            ApiClient(context).getActiveQuestionnaires(accessToken,appId,appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRES_ACTIVE_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Retrieves the imprint information.
     *
     * @return Json.
     */
    fun getImprint(): GarlerexResponse<String>  {
        return try {
            // No access token is involved; the imprint is requested with the app credentials only.
            ApiClient(context).getAppImprint(appId,appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.IMPRINT_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Retrieves the app privacy policy information.
     *
     * @return Json string.
     */
    fun getPrivacyPolicyApp(): GarlerexResponse<String>  {
        return try {
            // Like getImprint, this request needs only appId and appSecret, so it works before any
            // login.
            ApiClient(context).getAppPrivacyPolicy(appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PRIVACY_POLICY_APP_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Checks if privacy policy is accepted.
     *
     * @param accessToken
     * @return true if accepted, false otherwise.
     */
    fun getPrivacyPolicyAcceptance(accessToken: String): GarlerexResponse<Boolean> {
        return try {
            ApiClient(context).getPrivacyPolicyAcceptance(accessToken, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PRIVACY_POLICY_APP_GET_ACCEPTANCE_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Retrieves the details of a questionnaire with the provided id.
     *
     * @param questionnaireId the provided questionnaire id.
     * @return Json.
     */
    fun getQuestionnaire(questionnaireId: Int): GarlerexResponse<String>  {
        return try {
            // The questionnaire is fetched without a user token, using the app credentials alone.
            ApiClient(context).getQuestionnaire(questionnaireId,appId,appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRE_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Retrieves statistics for all questionnaires that the user also responded to.
     *
     * @param accessToken
     * @return Json.
     */
    fun getQuestionnaireStats(
        accessToken: String
    ):GarlerexResponse<String>  {
        return try {
            ApiClient(context).getQuestionnairesStats(accessToken, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRES_STATS_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Retrieves details of a study for a provided study id.
     *
     * @param studyId
     * @return Json.
     */
    fun getStudy(studyId: Int): GarlerexResponse<String>  {
        return try {
            // Study details are fetched with the app credentials only, with no user session
            // involved.
            ApiClient(context).getStudy(studyId, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.STUDY_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Retrieves the privacy policy of the study of the specified id.
     *
     * @param studyId
     * @return Json.
     */
    fun getStudyPrivacyPolicy(studyId: Int): GarlerexResponse<String>  {
        return try {
            ApiClient(context).getStudyPrivacyPolicy(studyId, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.PRIVACY_POLICY_STUDY_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }
    /**
     * Fetches questionnaires that are not yet active.
     *
     * @param accessToken
     * @return Json.
     */
    fun getUpcomingQuestionnaires(accessToken: String): GarlerexResponse<String>  {
        return try {
            ApiClient(context).getUpcomingQuestionnaires(accessToken, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.QUESTIONNAIRES_UPCOMING_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Fetches the user's current settings.
     *
     * @return Get current [ReminderSettings] object as it is returned from the server.
     */
    fun getUserConfiguration(): GarlerexResponse<ReminderSettings> {
        return try {
            // Uses the stored session, refresh token and token part rather than a caller-supplied
            // token. Any throwable becomes USER_CONFIG_GET_FAILED_UNKNOWN.
            val credentialStore = CredentialStore(context)
            val accessToken = credentialStore.getSessionToken()
            val refreshToken = credentialStore.getRefreshToken()
            val tokenPart =  credentialStore.getTokenPart()

            return ApiClient(context).getUserConfiguration(accessToken,refreshToken,tokenPart)
        } catch (throwable: Throwable) {
            Logger.logError(javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.USER_CONFIG_GET_FAILED_UNKNOWN.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Fetches the user's information based on the stored access token.
     *
     * @return the list of [UserInformation] objects as it is returned from the server.
     */
    fun getUserDevices(): GarlerexResponse<List<UserInformation>> {
        return try {
            // As in updateUser, only AccessTokenInvalidException is turned into
            // ACCESS_TOKEN_INVALID; every other throwable propagates.
            val credentialStore = CredentialStore(context)
            val accessToken = credentialStore.getSessionToken()
            val refreshToken = credentialStore.getRefreshToken()
            val tokenPart =  credentialStore.getTokenPart()

            return ApiClient(context).getUserInformation(accessToken,refreshToken,tokenPart)

        } catch (invalidAccessToken: AccessTokenInvalidException) {
            Logger.logError(GarlerexClient.javaClass.simpleName, invalidAccessToken.message, invalidAccessToken)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.ACCESS_TOKEN_INVALID.code,
                    message = invalidAccessToken.message
                )
            )
        }
    }

    /**
     * Fetches all studies that the user is part of.
     *
     * @param accessToken
     * @return Json.
     */
    fun getStudies (accessToken: String ):GarlerexResponse<String>  {
        return try {
            ApiClient(context).getUserStudies(accessToken, appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.STUDIES_GET_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    /**
     * Leaves the study corresponding to the specified id for the user with the provided access token.
     *
     * @param accessToken
     * @param studyId
     */
    fun leaveStudy (
        accessToken: String,
        studyId: Int             ):GarlerexResponse<String>  {
        return try {
             // The caller's access token is used, not the stored session. A thrown failure is
             // reported as STUDY_LEAVE_FAILED with its message.
             ApiClient(context).leaveStudy(accessToken, studyId ,appId, appSecret)
        } catch (throwable: Throwable) {
            Logger.logError(GarlerexClient.javaClass.simpleName, throwable.message, throwable)
            GarlerexResponse(
                error = GarlerexError(
                    ApiClient.ApiConstants.ErrorCode.STUDY_LEAVE_FAILED.code,
                    message = throwable.message
                )
            )
        }
    }

    companion object {
        /**
         * These are the keys under which AuthPreferences keeps the pin and pseudonym. Renaming
         * either one makes values saved under the old key unreachable through this class.
         */
        private const val PREF_PIN = "tsa_pin"
        private const val PREF_PSEUDONYM = "tsa_pseudonym"
        /**
         * Kept in the companion, so the flag is shared by every GarlerexClient in the process. Only
         * the first constructed instance runs initSdk, and later instances reuse AuthPreferences
         * as it was set up with that first instance's context.
         */
        private var sdkInitialized = false
    }
}
