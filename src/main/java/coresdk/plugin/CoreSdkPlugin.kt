/*
 * Connects a Flutter method channel named "core_sdk" to the CoreConnector SDK, running each
 * request on a background thread and replying on the main thread. Attaching to the engine stores
 * the application context and registers this object as the channel's handler, and detaching
 * unregisters it. Each call must carry appId and appSecret strings. It gets a new CoreConnector
 * built from those and the optional partnerUserId and language, and MethodName maps the call's
 * method name to one private handler. Every handler passes its SDK work to runAsync, which runs it
 * in a FunctionTask; postResponse then moves the resulting GarlerexResponse to sendResultOnMain,
 * which replies with the data or with an error code and a details map.
 */
package coresdk.plugin

import android.content.Context
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.util.Log
import com.garlerex.connector.sdk.CoreConnector
import com.garlerex.connector.sdk.core.GarlerexResponse
import com.garlerex.connector.sdk.core.GarlerexError
import coresdk.plugin.CoreSdkPlugin.MethodName.*
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import model.PolicyAcceptance
import model.QuestionnaireData
import java.util.Date
import java.util.HashMap

class CoreSdkPlugin: FlutterPlugin, MethodCallHandler {

  /**
   * Set in onAttachedToEngine and read with !! in onMethodCall, so a call that arrives before
   * attachment throws there.
   */
  private var context: Context? = null
  /**
   * Non-null only between onAttachedToEngine and onDetachedFromEngine.
   */
  private var channel: MethodChannel? = null

  init {
    // Allows the blocking SDK calls on any thread
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
            .permitAll().build())
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    setUpChannel(binaryMessenger = binding.binaryMessenger, handler = this)
  }

  /**
   * Flutter pairs channels by name, so the Dart side must open its channel as "core_sdk" for its
   * calls to arrive here.
   */
  private fun setUpChannel(binaryMessenger: BinaryMessenger, handler: MethodChannel.MethodCallHandler){
    channel = MethodChannel(binaryMessenger, "core_sdk")
    channel!!.setMethodCallHandler(handler)
  }

  /**
   * Removing the handler before dropping the reference stops further calls from reaching this
   * object.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
  }

  /**
   * The credential check runs before dispatch, so a call without credentials gets "Empty
   * credentials" even if its method name is unknown.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {

    // The as? String cast means a value sent as a number or any other non-string type is treated
    // as missing.
    val appId = call.argument<Any>("appId") as? String
    val appSecret = call.argument<Any>("appSecret") as? String

    if (appId == null || appSecret == null) {
      result.error("Empty credentials", "Please check appSecret and appId", null)
      return
    }

    val partnerUserId = call.argument<Any>("partnerUserId") as? String
    val language = call.argument<Any>("language") as? String

    // A new CoreConnector is built for every call, so this plugin keeps none of its state between
    // calls.
    val coreConnector = CoreConnector(context!!, appId, appSecret, partnerUserId, language)

    // fromName returns null for a name not listed in MethodName. That case is answered as not
    // implemented.
    val method = MethodName.fromName(call.method)
    when(method){
      GET_ACCESS_TOKEN -> getAccessToken(coreConnector, result)
      HAS_ACCESS_TOKEN -> hasAccessToken(coreConnector, result)
      SET_ACCESS_TOKEN -> setAccessToken(coreConnector, call, result)
      GET_DATA_SOURCE_URL -> getDataSourceUrl(coreConnector, result)
      UPLOAD_CONSTANT_VALUE -> uploadConstantValue(coreConnector, call, result)
      UPLOAD_DAILY_DYNAMIC_VALUE -> uploadDailyDynamicValue(coreConnector, call, result)
      UPLOAD_USER_INFORMATION -> uploadUserInformation(coreConnector, call, result)
      GET_USER_INFORMATION -> getUserInformation(coreConnector, result)
      DELETE_USER_INFORMATION -> deleteUserInformation(coreConnector, result)
      CLEAR -> clear(coreConnector, result)
      GET_DAILY_DYNAMIC_VALUE_COUNT -> getDailyDynamicValueCount(coreConnector, result)
      GET_SOURCES_INFORMATION -> getSourcesInformation(coreConnector, result)
      GET_DATA_SOURCES_INFORMATION -> getDataSourcesInformation(coreConnector, result)
      // encrypt takes partnerUserId from the shared call arguments rather than from an argument of
      // its own.
      ENCRYPT -> encrypt(coreConnector, partnerUserId, result)
      GET_CONSTANT_VALUE -> getConstantValue(coreConnector, result)
      UPLOAD_DYNAMIC_QUESTIONNAIRE_VALUES -> uploadDynamicQuestionnaireValues(coreConnector, call, result)
      GET_POLICY_INFORMATION -> getPolicyInformation(coreConnector, result)
      UPLOAD_POLICY_INFORMATION -> uploadPolicyInformation(coreConnector, call, result)
      null -> result.notImplemented()
    }
  }

  private fun getAccessToken(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      val data = coreConnector.getAccessToken()
      GarlerexResponse(data)
    }
  }

  private fun hasAccessToken(coreConnector: CoreConnector, result: Result){
    runAsync(result){
      val data = coreConnector.hasAccessToken()
      GarlerexResponse(data)
    }
  }

  /**
   * On success the reply echoes the token that was stored. A missing token returns an error with
   * code -1 and does not call the SDK.
   */
  private fun setAccessToken(coreConnector: CoreConnector, call: MethodCall, result: Result){
    runAsync(result) {
      val accessToken = call.argument<Any>("accessToken") as? String
      return@runAsync if (accessToken != null){
        coreConnector.setAccessToken(accessToken)
        GarlerexResponse(accessToken)
      } else GarlerexResponse(null, GarlerexError(-1, null,
              "Invalid access token",
              "Please provide valid access token"))
    }
  }

  private fun getDataSourceUrl(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      val data = coreConnector.getDataSourceUrl()
      GarlerexResponse(data)
    }
  }

  private fun uploadConstantValue(coreConnector: CoreConnector, call: MethodCall, result: Result){
    runAsync(result) {
      val typeString = call.argument<Any>("type") as? String
      val valueString = call.argument<Any>("value") as? String
      return@runAsync if (typeString != null && valueString != null) {
        // type arrives as a string and is parsed here, so "3" becomes 3. A non-numeric type throws
        // NumberFormatException, and runAsync reports it as an error.
        val data = coreConnector.uploadConstantValue(typeString.toInt(), valueString)
        GarlerexResponse(data)
      } else GarlerexResponse(null, GarlerexError(-1, null,
              "UploadConstantValue",
              "Please be sure to provide appropriate type and value"))
    }
  }

  private fun uploadDailyDynamicValue(coreConnector: CoreConnector, call: MethodCall, result: Result){
    runAsync(result) {
      val typeString = call.argument<Any>("type") as? String
      val value = call.argument<Any>("value") as? String
      val timeStamp = call.argument<Any>("day") as? String

      return@runAsync if (typeString != null && value != null && timeStamp != null) {
        // day is a string of epoch milliseconds, so "86400000" becomes a Date one day after the
        // epoch. A non-numeric day or type throws, and runAsync turns that into an error reply.
        val data = coreConnector.uploadDailyDynamicValue(Date(timeStamp.toLong()), typeString.toInt(), value)
        GarlerexResponse(data)
      } else {
        return@runAsync GarlerexResponse(null, GarlerexError(-1, null,
                "UploadDailyDynamicValue",
                "Please be sure to provide appropriate type and value"))
      }
    }
  }

  private fun uploadUserInformation(coreConnector: CoreConnector, call: MethodCall, result: Result){
    runAsync(result) {
      val height = call.argument<Any>("height") as? String
      val weight = call.argument<Any>("weight") as? String
      val birthdate = call.argument<Any>("birthdate") as? String
      val gender = call.argument<Any>("gender") as? String

      // Both values stay null when their argument is absent, and the nulls are passed on to
      // UserProfile unchanged.
      var heightValue: Int? = null
      var weightValue: Double?

      try {
         // A height or weight that is not a number is logged and answered as an error, and
         // nothing is uploaded.
         heightValue = height?.toInt()
         weightValue = weight?.toDouble()
      } catch (exe: NumberFormatException) {
        Log.e("CoreSDKPlugin", exe.localizedMessage)
        // Rethrowing lets runAsync's catch build the error reply that the caller receives.
        throw exe
      }

      // birthdate and gender are passed through as the raw strings received.
      val userProfile = com.garlerex.connector.sdk.model.user.UserProfile(heightValue, weightValue, birthdate, gender)
      val data = coreConnector.uploadUserInformation(userProfile)
      return@runAsync GarlerexResponse(data)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun uploadDynamicQuestionnaireValues(coreConnector: CoreConnector, call: MethodCall, result: Result){
    runAsync(result) {
      val data = call.argument<Any>("data")
      // Only a List is accepted. Entries that are not HashMaps are silently dropped by mapNotNull.
      // A map that lacks module, dynamicQuestionnaireValueType or value, or holds a non-string
      // there, throws and fails the whole upload through runAsync. For example,
      // {"module":"1","dynamicQuestionnaireValueType":"2","value":"x"} becomes
      // QuestionnaireItem(1, 2, "x").
      return@runAsync if (data is List<*>) {
        val questionnaireData = QuestionnaireData(data.mapNotNull {
          return@mapNotNull if (it is HashMap<*, *>) QuestionnaireData.QuestionnaireItem(
              (it["module"] as String).toInt(),
              (it["dynamicQuestionnaireValueType"] as String).toInt(),
              it["value"] as String)
          else null
        })
        GarlerexResponse(coreConnector.uploadDynamicQuestionnaireValues(questionnaireData))
      }
      else GarlerexResponse(null, GarlerexError(-1, null,
              "Questionnaire Value",
              "Failed to upload, the data was null"))
    }
  }

  private fun getUserInformation(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      // Each profile becomes a plain map so the channel codec can send it. A null list from the
      // SDK becomes a "Null Result" error instead of a null success.
      return@runAsync coreConnector.getUserInformation()?.let { data ->
        val parsedData = data.map {
          val map = HashMap<String, Any?>().apply {
            // The key is authenticationToken even though it is filled from the profile's
            // accessToken.
            put("authenticationToken", it.accessToken)
            put("partnerUserId", it.partnerUserId)
            put("height", it.height)
            put("weight", it.weight)
            put("birthdate", it.birthdate)
            // Gender is sent as its value, and a null gender stays null.
            put("gender", it.gender?.value)
            // Each connected source is flattened to the same dataSource/connectedAt map shape that
            // getDataSourcesInformation produces.
            put("connectedSources", it.connectedSources.map {source ->
              HashMap<String, Any?>().apply {
                put("dataSource", source.dataSource)
                put("connectedAt", source.connectedAt)
              }
            })
          }
          return@map map
        }
        GarlerexResponse(parsedData)
      } ?: GarlerexResponse(null, GarlerexError(-1, null,
              "Null Result",
              "Null Result"))
    }
  }

  private fun deleteUserInformation(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      val data = coreConnector.deleteUserInformation()
      GarlerexResponse(data)
    }
  }

  private fun clear(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      coreConnector.clear()
      // Reports true whenever clear() returns. If it throws, runAsync reports the error instead.
      return@runAsync GarlerexResponse(true)
    }
  }

  private fun getDailyDynamicValueCount(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      val data = coreConnector.getDailyDynamicValueCount()
      GarlerexResponse(data)
    }
  }

  private fun getSourcesInformation(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      // A null from getSourcesInformation() becomes a success carrying null here, unlike getUserInformation, which
      // turns null into a "Null Result" error.
      return@runAsync GarlerexResponse(
      coreConnector.getSourcesInformation()?.let { data ->
        data.map {
          // Each source becomes a map holding only id, name and logo.
          HashMap<String, Any?>().apply {
            put("id", it.id)
            put("name", it.name)
            put("logo", it.logo)
          }
        }
      }
      )
    }
  }

  private fun getDataSourcesInformation(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      val data = coreConnector.getDataSourcesInformation()?.let { data ->
        data.items.map {
          HashMap<String, Any?>().apply {
            put("dataSource", it.dataSource)
            put("connectedAt", it.connectedAt)
          }
        }
      }
      // As with getSourcesInformation, a null from getDataSourcesInformation() is returned as a success with a null value.
      GarlerexResponse(data)
    }
  }

  private fun getConstantValue(coreConnector: CoreConnector, result: Result){
    runAsync(result) {
      // The channel method getConstantValue calls the SDK's getConstantValues. A null result is
      // reported as an error rather than a null success.
      val constantValue = coreConnector.getConstantValues()
      if (constantValue != null) {
        val data = constantValue.map {
          val map = HashMap<String, Any?>().apply {
            put("authenticationToken", it.authenticationToken)
            // Each entry's data list becomes nested maps with createdAt, dailyDynamicValueType,
            // value and valueType.
            put("data", it.data.map { value ->
              HashMap<String, Any?>().apply {
                put("createdAt", value.createdAt)
                put("dailyDynamicValueType", value.dailyDynamicValueType)
                put("value", value.value)
                put("valueType", value.valueType)
              }
              })
          }
          map
        }
        return@runAsync GarlerexResponse(data)
      } else {
        return@runAsync GarlerexResponse(null, GarlerexError(-1, null,
                "getConstantValue",
                "getConstantValue was null"))
      }
    }
  }

  private fun getPolicyInformation(coreConnector: CoreConnector, result: Result) {
    runAsync(result){
      // The SDK object is handed to result.success as returned, without being turned into a map as
      // the other getters do.
      return@runAsync coreConnector.getPolicyInformation()?.let {
        GarlerexResponse(it)
      } ?: GarlerexResponse(null,
              GarlerexError(-1, null, "Policy Information",
                      "Failed to get, the data was null"))
    }
  }

  private fun uploadPolicyInformation(coreConnector: CoreConnector, call: MethodCall, result: Result) {
    runAsync(result){
      val policy = call.argument<Any>("acceptedPolicyVersion") as? String
      return@runAsync if (policy != null) {
        // acceptedPolicyVersion arrives as a string and is parsed to an Int, so "2" becomes
        // PolicyAcceptance(2). A non-numeric value throws, and runAsync reports it as an error.
        GarlerexResponse(coreConnector.uploadPolicyInformation(PolicyAcceptance(policy.toInt())))
      } else GarlerexResponse(null,
              GarlerexError(-1, null, "Policy Information",
                      "Failed to get, the data was null"))
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun encrypt(coreConnector: CoreConnector, partnerUserId: String?, result: Result){
    return runAsync(result) {
      return@runAsync if (partnerUserId != null){
        GarlerexResponse(coreConnector.encrypt(partnerUserId))
      } else GarlerexResponse(null,
              GarlerexError(-1, null, "encrypt", "id was null"))
    }
  }

  // Runs the SDK call on a background thread and posts its response on the main thread
  private fun runAsync(result: Result, function: () -> GarlerexResponse<*>){
    // The catch covers anything the handler throws, including the parse and cast failures above,
    // so such a call still gets an error reply with code -1. Its message is the throwable's
    // localizedMessage and its description is the throwable's message.
    FunctionTask {
      return@FunctionTask try {
        postResponse(function.invoke(), result)
      } catch (th: Throwable) {
        postResponse(GarlerexResponse(null, GarlerexError(-1, null, th.localizedMessage, th.message)), result)
      }
    }.execute()
  }

  /**
   * Each methodName must equal the Dart-side method string exactly. The match is a plain string
   * comparison, so case matters.
   */
  enum class MethodName(val methodName: String){
    GET_ACCESS_TOKEN("getAccessToken"),
    HAS_ACCESS_TOKEN("hasAccessToken"),
    GET_DATA_SOURCE_URL("getDataSourceUrl"),
    SET_ACCESS_TOKEN("setAccessToken"),
    UPLOAD_CONSTANT_VALUE("uploadConstantValue"),
    UPLOAD_DAILY_DYNAMIC_VALUE("uploadDailyDynamicValue"),
    UPLOAD_USER_INFORMATION("uploadUserInformation"),
    GET_USER_INFORMATION("getUserInformation"),
    DELETE_USER_INFORMATION("deleteUserInformation"),
    CLEAR("clear"),
    GET_DAILY_DYNAMIC_VALUE_COUNT("getDailyDynamicValueCount"),
    GET_SOURCES_INFORMATION("getSourcesInformation"),
    GET_DATA_SOURCES_INFORMATION("getDataSourcesInformation"),
    ENCRYPT("encrypt"),
    GET_CONSTANT_VALUE("getConstantValue"),
    UPLOAD_DYNAMIC_QUESTIONNAIRE_VALUES("uploadDynamicQuestionnaireValues"),
    GET_POLICY_INFORMATION("getPolicyInformation"),
    UPLOAD_POLICY_INFORMATION("uploadPolicyInformation");

    companion object MethodFinder{
      /**
       * Searches the entries in declaration order. An unknown name returns null, which
       * onMethodCall answers with notImplemented.
       */
      fun fromName(string: String): MethodName? {
        return MethodName.values().find { it.methodName == string }
      }
    }
  }

  /**
   * With AsyncTask's default executor, execute() runs tasks one after another in the order they
   * were started. A slow SDK call therefore delays every later channel call.
   */
  private class FunctionTask(private val function: () -> Unit): AsyncTask<Void, Void, Void>(){
    override fun doInBackground(vararg params: Void?): Void? {
      function.invoke()
      return null
    }
  }

  /**
   * A MethodChannel Result has to be answered on the platform main thread, so the reply is posted
   * to the main looper instead of being sent from the background task.
   */
  private fun postResponse(response: GarlerexResponse<*>, result: Result){
    Handler(Looper.getMainLooper()).post {
      sendResultOnMain(response, result)
    }
  }

  private fun sendResultOnMain(response: GarlerexResponse<*>, result: Result){
    // A null error means success and data is sent as the result. Otherwise the error fields go into
    // the details map, and the error code string is the code's toString, so -1 becomes
    // "-1".
    return if (response.error == null) result.success(response.data)
    else response.error?.let {
      // The keys differ from the field names. code goes under errorCode, errorCode under httpCode,
      // message under errorMessage, description under userMessage and details under traceId. Dart
      // code reading the details must use these keys.
      val mapError = HashMap<String, Any?>().apply {
        put("errorCode", it.code)
        put("httpCode", it.errorCode)
        put("errorMessage", it.message)
        put("userMessage", it.description)
        put("traceId", it.details)
      }
      // The channel's error code string is the code's toString, and the error message is the
      // GarlerexError message.
      result.error(response.error?.code.toString(), response.error?.message, mapError)
    } ?: result.error("-1", "Missing error information", null)
  }
}
