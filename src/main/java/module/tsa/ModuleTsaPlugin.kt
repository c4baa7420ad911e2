/*
 * Bridges a Flutter method channel named "module_tsa" to GarlerexClient calls. onMethodCall reads
 * appId and appSecret from every call, builds a new client, matches the method name against
 * ChannelMethod and hands off to one private handler per name. Each handler reads its arguments
 * and calls the client inside runAsync. runAsync runs the work on an AsyncTask thread and posts
 * the outcome to the main looper, where replyWithResponse turns a GarlerexResponse into a success
 * value or a structured error. Thrown exceptions, including those for missing arguments, become
 * error replies carrying the exception text. The only state is the application context and the
 * channel, both set on attach.
 */
package module.tsa

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import api.request.ReminderSettings
import app.garlerex.GarlerexClient
import com.garlerex.connector.sdk.core.GarlerexResponse
import com.garlerex.connector.sdk.core.GarlerexError
import com.garlerex.connector.sdk.model.user.UserProfile
import exceptions.AccessTokenInvalidException
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import questionnaire.answer.Answer

class ModuleTsaPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Application context taken from the binding on attach. onMethodCall needs it to build each
     * client, so calls must arrive after onAttachedToEngine.
     */
    private var context: Context? = null
    /**
     * Held so onDetachedFromEngine can remove the handler; it is null before attach and after
     * detach.
     */
    private var channel: MethodChannel? = null

    /**
     * Maps the method names sent from Dart to handlers. Dart must send wireName, not the constant
     * name: OFFLINE_ANSWER is reached by "answerOffline" and UPDATE_USER_DEVICE_TOKEN by
     * "updateUserDevice". A new constant also needs a matching branch in onMethodCall.
     */
    enum class ChannelMethod(val wireName: String) {
        ENCRYPT("encrypt"),
        DECRYPT("decrypt"),
        DECRYPT_MIGRATION_DATA("decryptMigrationData"),
        LOGIN("login"),
        REGISTER("register"),
        GET_PARTNER_IMPRINT("getPartnerImprint"),
        GET_PARTNER_PRIVACY("getPartnerPrivacy"),
        GET_PRIVACY_POLICY_ACCEPTANCE("getPrivacyPolicyAcceptance"),
        ACCEPT_PARTNER_PRIVACY("acceptPartnerPrivacy"),
        GET_STUDY_PRIVACY("getStudyPrivacy"),
        ACCEPT_STUDY_PRIVACY("acceptStudyPrivacy"),
        GET_USER_STUDIES("getUserStudies"),
        GET_STUDY("getStudy"),
        LEAVE_STUDY("leaveStudy"),
        GET_PSEUDONYM("getPseudonym"),
        SET_PSEUDONYM("setPseudonym"),
        GET_PIN("getPin"),
        SET_PIN("setPin"),
        CONFIRM_PIN("confirmPin"),
        UPLOAD_PIN("uploadPin"),
        UPLOAD_USER_INFORMATION("uploadUserInformation"),
        GET_USER_INFORMATION("getUserInformation"),
        GET_USER_CONFIGURATION("getUserConfiguration"),
        UPDATE_USER_CONFIGURATION("updateUserConfiguration"),
        GET_QUESTIONNAIRE("getQuestionnaire"),
        GET_UPCOMING_QUESTIONNAIRES("getUpcomingQuestionnaires"),
        GET_ACTIVE_QUESTIONNAIRES("getActiveQuestionnaires"),
        GET_QUESTIONNAIRES_STATS("getQuestionnairesStats"),
        CREATE_QUESTIONNAIRE_SESSION("createQuestionnaireSession"),
        ANSWER_SINGLE("answerSingle"),
        ANSWER_MULTIPLE("answerMultiple"),
        OFFLINE_ANSWER("answerOffline"),
        UPDATE_USER_DEVICE_TOKEN("updateUserDevice");

        companion object Lookup {
            /**
             * Linear, case-sensitive scan over all constants. For example, "answerOffline" returns
             * OFFLINE_ANSWER, while "offlineAnswer" or "OFFLINE_ANSWER" returns null.
             */
            fun find(string: String): ChannelMethod? = values().firstOrNull { it.wireName == string }
        }
    }

    /**
     * The context is stored before setupChannel registers the handler, so it is already set when
     * the first call can arrive.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        setupChannel(binding.binaryMessenger, this)
    }

    // Runs the given function on a background thread.
    private class BackgroundTask(private val function: () -> Unit) : AsyncTask<Void, Void, Void>() {
        /**
         * Runs on the AsyncTask worker thread. AsyncTask.execute queues tasks on one shared serial
         * executor, so handler work from separate calls runs one after another, not in parallel.
         */
        override fun doInBackground(vararg args: Void?): Void? {
            function()
            return null
        }
    }

    /**
     * The channel name must match the name used on the Dart side. The handler passed in is this
     * plugin.
     */
    private fun setupChannel(messenger: BinaryMessenger, handler: MethodChannel.MethodCallHandler) {
        channel = MethodChannel(messenger, "module_tsa")
        channel?.setMethodCallHandler(handler)
    }

    /**
     * Removing the handler stops new calls from reaching onMethodCall. Tasks already queued by
     * runAsync still run and reply through their own Result.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * Credentials are checked before the method name, so a call with a missing appId or appSecret
     * gets the "Empty credentials" error even when its name is unknown. A value of another type,
     * such as a number, is treated like a missing one because of as?.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val appId = call.argument<Any>("appId") as? String
        val appSecret = call.argument<Any>("appSecret") as? String

        if (appId == null || appSecret == null) {
            return result.error("Empty credentials", "Please check appSecret and appId", null)
        }

        // A new client is built for every call from that call's credentials; no client is kept
        // between calls.
        val client = GarlerexClient(context!!, appId, appSecret)
        // A name that find does not match skips the when and is answered as not implemented.
        ChannelMethod.find(call.method)?.let {
            when (it) {
                ChannelMethod.ENCRYPT -> encrypt(client, call, result)
                ChannelMethod.DECRYPT -> decrypt(client, call, result)
                ChannelMethod.DECRYPT_MIGRATION_DATA -> decryptMigrationData(client, call, result)
                ChannelMethod.LOGIN -> login(client, call, result)
                ChannelMethod.REGISTER -> register(client, call, result)
                ChannelMethod.GET_PARTNER_IMPRINT -> getPartnerImprint(client, call, result)
                ChannelMethod.GET_PARTNER_PRIVACY -> getPartnerPrivacy(client, call, result)
                ChannelMethod.GET_PRIVACY_POLICY_ACCEPTANCE -> getPrivacyPolicyAcceptance(client, call, result)
                ChannelMethod.ACCEPT_PARTNER_PRIVACY -> acceptPartnerPrivacy(client, call, result)
                ChannelMethod.GET_STUDY_PRIVACY -> getStudyPrivacy(client, call, result)
                ChannelMethod.ACCEPT_STUDY_PRIVACY -> acceptStudyPrivacy(client, call, result)
                ChannelMethod.GET_USER_STUDIES -> getUserStudies(client, call, result)
                ChannelMethod.GET_STUDY -> getStudy(client, call, result)
                ChannelMethod.LEAVE_STUDY -> leaveStudy(client, call, result)
                ChannelMethod.GET_PSEUDONYM -> getPseudonym(client, call, result)
                ChannelMethod.SET_PSEUDONYM -> setPseudonym(client, call, result)
                ChannelMethod.GET_PIN -> getPin(client, call, result)
                ChannelMethod.SET_PIN -> setPin(client, call, result)
                ChannelMethod.UPLOAD_PIN -> uploadPin(client, call, result)
                ChannelMethod.CONFIRM_PIN -> confirmPin(client, call, result)
                ChannelMethod.UPLOAD_USER_INFORMATION -> uploadUserInformation(client, call, result)
                ChannelMethod.GET_USER_INFORMATION -> getUserInformation(client, result)
                ChannelMethod.GET_USER_CONFIGURATION -> getUserConfiguration(client, result)
                ChannelMethod.UPDATE_USER_CONFIGURATION -> updateUserConfiguration(client, call, result)
                ChannelMethod.GET_QUESTIONNAIRE -> getQuestionnaire(client, call, result)
                ChannelMethod.GET_UPCOMING_QUESTIONNAIRES -> getUpcomingQuestionnaires(client, call, result)
                ChannelMethod.GET_ACTIVE_QUESTIONNAIRES -> getActiveQuestionnaires(client, call, result)
                ChannelMethod.GET_QUESTIONNAIRES_STATS -> getQuestionnairesStats(client, call, result)
                ChannelMethod.CREATE_QUESTIONNAIRE_SESSION -> createQuestionnaireSession(client, call, result)
                ChannelMethod.ANSWER_SINGLE -> answerSingle(client, call, result)
                ChannelMethod.ANSWER_MULTIPLE -> answerMultiple(client, call, result)
                ChannelMethod.UPDATE_USER_DEVICE_TOKEN -> updateUserDeviceToken(client, call, result)
                ChannelMethod.OFFLINE_ANSWER -> offlineAnswer(client, call, result)
            }
        } ?: result.notImplemented()
    }

    /**
     * Runs for each instance when the plugin is constructed. StrictMode thread policies apply per
     * thread, so this sets the policy of whichever thread creates the plugin to permit all
     * operations.
     */
    init {
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
    }

    companion object

    /**
     * Replies with a map holding answerTime, reminderTime and timeZone. If data is null while
     * error is null, the map is still sent, with all three values null.
     */
    private fun getUserConfiguration(client: GarlerexClient, result: MethodChannel.Result) {
        runAsync(result, {
            val config = client.getUserConfiguration()
            var user: HashMap<String, Any?>? = null
            // Only when config.error is null is the map filled. Otherwise the reply is that error.
            if (config.error == null) {
                user = HashMap()
                user["answerTime"] = config.data?.answerTime
                user["reminderTime"] = config.data?.reminderTime
                user["timeZone"] = config.data?.timeZone
            }
            GarlerexResponse(user, config.error)
        })
    }

    private fun getUserInformation(client: GarlerexClient, result: MethodChannel.Result) {
        runAsync(result, {
            val userDevices = client.getUserDevices()
            // Devices are mapped only when error is null and data is present. In every other case,
            // the error reply is built from userDevices.error, and -1 is used as the code when error
            // is null.
            if (userDevices.error == null && userDevices.data != null) {
                // Each device becomes a map, and gender is sent as its value field.
                // connectedSources becomes a list of maps with dataSource and connectedAt, so the
                // reply is a list of nested maps and lists.
                GarlerexResponse(userDevices.data.map { device ->
                    val map = HashMap<String, Any?>()
                    map["accessToken"] = device.accessToken
                    map["partnerUserId"] = device.partnerUserId
                    map["height"] = device.height
                    map["weight"] = device.weight
                    map["birthdate"] = device.birthdate
                    map["gender"] = device.gender?.value
                    map["postalCode"] = device.postalCode
                    map["connectedSources"] = device.connectedSources.map { source ->
                        val connectedSourceMap = HashMap<String, Any?>()
                        connectedSourceMap["dataSource"] = source.dataSource
                        connectedSourceMap["connectedAt"] = source.connectedAt
                        connectedSourceMap
                    }
                    map
                })
            } else {
                // Example: with error null and data null, this builds code -1 with a null message,
                // which replyWithResponse sends as error code "-1".
                GarlerexResponse(null, GarlerexError(userDevices.error?.code
                        ?: -1, null, userDevices.error?.message))
            }
        })
    }

    /**
     * The access token is the only argument. The client's response is passed through
     * replyWithResponse unchanged.
     */
    private fun getUserStudies(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val accessToken = call.argument<String>("accessToken") ?: throw AccessTokenInvalidException()
            client.getStudies(accessToken)
        })
    }

    /**
     * When response.error is null, response.data is sent as the success value, and that value may
     * itself be null. Otherwise the reply is an error whose code is response.error.code as a string,
     * whose message is response.error.message, and whose details map holds all five fields.
     */
    private fun replyWithResponse(response: GarlerexResponse<*>, result: MethodChannel.Result) {
        if (response.error == null) {
            result.success(response.data)
        } else {
            if (null == response.error) {
                result.error("-1", "Missing error information", null)
            } else {
                // The key names differ from the error fields: httpCode comes from errorCode,
                // userMessage from description and traceId from details.
                val map = HashMap<String, Any?>()
                map["errorCode"] = response.error.code
                map["httpCode"] = response.error.errorCode
                map["errorMessage"] = response.error.message
                map["userMessage"] = response.error.description
                map["traceId"] = response.error.details
                result.error(response.error?.code.toString(), response.error?.message, map)
            }
        }
    }

    /**
     * Flutter's Result must be answered on the main thread. The response built on the worker
     * thread is therefore posted to the main looper instead of being answered directly.
     */
    private fun postResponse(response: GarlerexResponse<*>, result: MethodChannel.Result) {
        Handler(Looper.getMainLooper()).post {
            replyWithResponse(response, result)
        }
    }

    /**
     * Arguments are read left to right, so a missing accessToken is reported before a missing
     * studyId.
     */
    private fun leaveStudy(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.leaveStudy(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException(), call.argument<Int>("studyId")
                    ?: throw IOException("This field can't be null"))
        })
    }

    /**
     * Sends userId and pin to loginWithPin. register below differs only in calling
     * loginWithPseudonym with the same two arguments and the same false flag.
     */
    private fun login(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.loginWithPin(call.argument<String>("userId")
                    ?: throw IOException("This field can't be null"), call.argument<String>("pin")
                    ?: throw IOException("This field can't be null"), false)
        })
    }

    private fun register(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.loginWithPseudonym(call.argument<String>("userId")
                    ?: throw IOException("This field can't be null"), call.argument<String>("pin")
                    ?: throw IOException("This field can't be null"), false)
        })
    }

    /**
     * Used by runAsync to send exception replies on the main thread, as postResponse does for
     * normal responses.
     */
    private fun runOnMainThread(function: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            function()
        }
    }

    /**
     * Passes the pin to savePin. Unlike uploadPin and confirmPin, no access token is read.
     */
    private fun setPin(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.savePin(call.argument<String>("pin") ?: throw IOException("argument 'pin' missing"))
        })
    }

    private fun setPseudonym(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.savePseudonym(call.argument<String>("pseudonym")
                    ?: throw IOException("argument 'pseudonym' missing"))
        })
    }

    /**
     * Empty strings count as missing. This error is returned, not thrown, so it reaches
     * replyWithResponse and is answered with code "-1" and a details map. The thrown IOExceptions
     * elsewhere are answered by runAsync with no details.
     */
    private fun updateUserConfiguration(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val answerTime = call.argument<String>("answerTime")
            val reminderTime = call.argument<String>("reminderTime")
            val timeZone = call.argument<String>("timeZone")
            if (answerTime.isNullOrEmpty() || reminderTime.isNullOrEmpty() || timeZone.isNullOrEmpty()) {
                GarlerexResponse(null, GarlerexError(-1, null, "One or more parameters sent to updateUserConfiguration was null"))
            } else {
                client.updateUserConfiguration(ReminderSettings(answerTime, reminderTime, timeZone))
            }
        })
    }

    /**
     * Both tokens are optional and are passed as given, so a call may set either, both or neither.
     */
    private fun updateUserDeviceToken(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val fcmToken = call.argument<String?>("fcmRegistrationId")
            val hmsToken = call.argument<String?>("hmsPushToken")
            client.updateUserDevice(fcmToken, hmsToken)
        })
    }

    /**
     * The pin is read before accessToken, so when both are missing the error names the pin.
     */
    private fun uploadPin(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val pin = call.argument<String>("pin") ?: throw IOException("argument 'pin' missing")
            client.uploadPin(call.argument<String>("accessToken")
                    ?: throw IOException("argument 'accessToken' missing"), pin)
        })
    }

    private fun uploadUserInformation(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            // Height and weight arrive as strings and are parsed here. For example, "180" and "72.5"
            // give 180 and 72.5, but "1.80" for height throws NumberFormatException, which is
            // logged and answered as an error, and nothing is updated.
            val height = call.argument<Any>("height") as? String
            // Values of non-string types become null through as? and are sent as null. For
            // example, weight sent as the number 72.5 rather than the string "72.5" ends up null.
            val weight = call.argument<Any>("weight") as? String
            val birthdate = call.argument<Any>("birthdate") as? String
            val gender = call.argument<Any>("gender") as? String
            val postalCode = call.argument<Any>("postalCode") as? String
            var heightValue: Int? = null
            var weightValue: Double? = null
            // Parsing stops at the first failure. The exception is rethrown so that runAsync
            // answers it, using the message text as the error code.
            try {
                height?.let { heightValue = it.toInt() }
                weight?.let { weightValue = it.toDouble() }
            } catch (ex: NumberFormatException) {
                Log.e("ModuleTsaPlugin", ex.localizedMessage)
                throw ex
            }
            // A value that is not given stays null.
            client.updateUser(UserProfile(heightValue, weightValue, birthdate, gender, postalCode))
        })
    }

    /**
     * Needs the access token, session id, question id and the list of chosen choice ids, checked
     * in that order. An empty answers list is passed on as is.
     */
    private fun answerMultiple(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.answerQuestionnaireWithChoices(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException(), call.argument<Int>("questionnaireSessionId")
                    ?: throw IOException("This field can't be null"), call.argument<Int>("questionId")
                    ?: throw IOException("This field can't be null"),
                    call.argument<MutableList<Int>>("answers") ?: throw IOException("This field can't be null"))
        })
    }

    private fun offlineAnswer(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val accessToken = call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException()
            val questionnaireId = call.argument<Int>("questionnaireSessionId")
                    ?: throw IOException("questionnaireSessionId field can't be null")
            val maps = call.argument<List<Map<String, Any?>>>("answers")
                    ?: throw IOException("answers can't be null")
            val answers = mutableListOf<Answer>()
            // Each map in answers becomes an Answer. questionId must be present and an Int;
            // otherwise the cast throws, and runAsync answers with an error. freeText and
            // choiceIds may be absent and are then null. Example: {questionId: 3, choiceIds: [7,
            // 9]} gives Answer(3, null, [7, 9]).
            maps.map {
                val questionId = it["questionId"] as Int
                val freeText = it["freeText"] as? String
                val choiceIds = it["choiceIds"] as? MutableList<Int>
                Answer(questionId = questionId, freeText = freeText, choiceIds = choiceIds)
            }.forEach { answers.add(it) }
            client.submitQuestionnaireAnswers(accessToken, questionnaireId, answers)
        })
    }

    private fun answerSingle(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val accessToken = call.argument<String?>("accessToken") ?: throw AccessTokenInvalidException()
            val questionnaireId = call.argument<Int?>("questionnaireSessionId")
                    ?: throw IOException("This field can't be null")
            val questionId = call.argument<Int?>("questionId")
                    ?: throw IOException("This field can't be null")
            val freeText = call.argument<String?>("freeText")
            val choiceId = call.argument<Int?>("answer")
            // freeText is checked first when both are sent: freeText "ok" with answer 4 calls
            // answerQuestionnaireWithText and ignores 4. With neither, the thrown IOException
            // becomes an error reply.
            if (freeText != null) {
                client.answerQuestionnaireWithText(accessToken, questionnaireId, questionId, freeText)
            } else if (choiceId != null) {
                client.answerQuestionnaire(accessToken, questionnaireId, questionId, choiceId)
            } else {
                throw IOException("Neither freeText nor choiceId set")
            }
        })
    }

    /**
     * Same argument order and checks as uploadPin, but the values go to the client's confirmPin.
     */
    private fun confirmPin(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val pin = call.argument<String>("pin") ?: throw IOException("argument 'pin' missing")
            client.confirmPin(call.argument<String>("accessToken")
                    ?: throw IOException("argument 'accessToken' missing"), pin)
        })
    }

    /**
     * Needs accessToken, studyId and questionnaireId, read and checked in that order.
     */
    private fun createQuestionnaireSession(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.createQuestionnaireSession(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException(), call.argument<Int>("studyId")
                    ?: throw IOException("This field can't be null"), call.argument<Int>("questionnaireId")
                    ?: throw IOException("This field can't be null"))
        })
    }

    private fun decrypt(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            // client.decrypt's return value is wrapped in a GarlerexResponse with no second
            // argument, so it goes back through the success path of replyWithResponse. encrypt and
            // decryptMigrationData do the same.
            GarlerexResponse(client.decrypt(call.argument<String>("content")
                    ?: throw IOException("String to decrypt can't be null")))
        })
    }

    /**
     * Same path as decrypt, but calls the client's decryptMigrationData. The content argument is
     * required.
     */
    private fun decryptMigrationData(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            GarlerexResponse(client.decryptMigrationData(call.argument<String>("content")
                    ?: throw IOException("String to decrypt can't be null")))
        })
    }

    private fun encrypt(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            GarlerexResponse(client.encrypt(call.argument<String>("content")
                    ?: throw IOException("String to encrypt can't be null")))
        })
    }

    /**
     * Every handler goes through here; execute is called from onMethodCall on the main thread.
     * function runs on the AsyncTask thread, and its response is posted to the main thread. A
     * Throwable from function is answered with its localized message as the error code, its
     * message as the error message, and no details. For example, IOException("This field can't be
     * null") gives that same text in both places. Only exceptions thrown inside function are
     * caught here, because replyWithResponse runs later on the main thread, outside this try.
     */
    private fun runAsync(result: MethodChannel.Result, function: () -> GarlerexResponse<*>) {
        BackgroundTask {
            try {
                postResponse(function(), result)
            } catch (exception: Throwable) {
                runOnMainThread {
                    result.error(exception.localizedMessage, exception.message, null)
                }
            }
        }.execute()
    }

    /**
     * The access token is the only argument, as in getUpcomingQuestionnaires and
     * getQuestionnairesStats. The client's response is passed back unchanged.
     */
    private fun getActiveQuestionnaires(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getActiveQuestionnaires(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException())
        })
    }

    /**
     * Needs no arguments beyond the appId and appSecret checked in onMethodCall.
     */
    private fun getPartnerImprint(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getImprint()
        })
    }

    /**
     * Like getPartnerImprint, needs only the credentials and returns the client's
     * getPrivacyPolicyApp response.
     */
    private fun getPartnerPrivacy(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getPrivacyPolicyApp()
        })
    }

    /**
     * Reads through getStoredPin and needs no arguments beyond the credentials, as does
     * getPseudonym.
     */
    private fun getPin(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getStoredPin()
        })
    }

    /**
     * The access token is the only argument passed to getPrivacyPolicyAcceptance.
     */
    private fun getPrivacyPolicyAcceptance(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getPrivacyPolicyAcceptance(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException())
        })
    }

    private fun getPseudonym(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getStoredPseudonym()
        })
    }

    /**
     * Looks up by questionnaireId alone, with no access token.
     */
    private fun getQuestionnaire(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getQuestionnaire(call.argument<Int>("questionnaireId")
                    ?: throw IOException("This field can't be null"))
        })
    }

    private fun getQuestionnairesStats(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getQuestionnaireStats(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException())
        })
    }

    /**
     * Looks up by studyId alone, with no access token. getStudyPrivacy below takes the same single
     * argument.
     */
    private fun getStudy(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getStudy(call.argument<Int>("studyId") ?: throw IOException("This field can't be null"))
        })
    }

    private fun getStudyPrivacy(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getStudyPrivacyPolicy(call.argument<Int>("studyId")
                    ?: throw IOException("This field can't be null"))
        })
    }

    private fun getUpcomingQuestionnaires(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.getUpcomingQuestionnaires(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException())
        })
    }

    /**
     * Sends the access token to acceptPrivacyPolicy; no other argument is read.
     */
    private fun acceptPartnerPrivacy(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            client.acceptPrivacyPolicy(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException())
        })
    }

    /**
     * Unlike leaveStudy, studyId is read before accessToken, so a missing studyId is reported
     * first when both are missing.
     */
    private fun acceptStudyPrivacy(client: GarlerexClient, call: MethodCall, result: MethodChannel.Result) {
        runAsync(result, {
            val studyId = call.argument<Int>("studyId") ?: throw IOException("This field can't be null")
            client.acceptStudyPrivacyPolicy(call.argument<String>("accessToken")
                    ?: throw AccessTokenInvalidException(), studyId)
        })
    }
}
