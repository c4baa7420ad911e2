/*
 * Bridges the Flutter method channel "module_shealth" to an SHealthConnector. Attaching to the
 * engine registers the channel. The activity callbacks keep the current activity, or null while
 * detached. Each call is matched by name to a HealthMethod and sent to a private helper that
 * answers the result. Calls with no activity get an error, and unknown names get notImplemented.
 * The connector is built once, with the activity present at the first handled call, and is reused
 * after that.
 */
package module.shealth

import android.app.Activity
import android.os.StrictMode
import android.util.Log
import health.connector.SHealthConnector
import renbefen.DataTypeProvider
import renbefen.HealthDataType
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class SHealthPlugin :
    FlutterPlugin,
    ActivityAware,
    MethodCallHandler {
  private var healthService: SHealthConnector? = null
  private var channel: MethodChannel? = null
  private var activity: Activity? = null

  /**
   * One list is used for both building the connector and the authorize and start calls, so they
   * always request the same types.
   */
  private val dataTypes = DataTypeProvider.all()

  init {
    // Lifts StrictMode checks for the thread that creates the plugin, so disk or network work on
    // that thread is not flagged.
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
  }

  /**
   * The reply is sent later from one of the connector's callbacks. On failure, the localized
   * message is the error code, the message is the text, and false is the details.
   */
  private fun authorizeIntegration(
      connector: SHealthConnector,
      dataTypes: List<HealthDataType>,
      result: MethodChannel.Result,
  ) {
    Log.d(TAG, "authorizeSHealthIntegration")

    // this method performs authorization of permissions to SHealth in activity
    connector.connect(
        types = dataTypes,
        onAuthorized = { result.success(it) },
        onError = { error -> result.error(error.localizedMessage, error.message, false) },
    )
  }

  /**
   * Replies with whether the connector reports the SAMSUNG service type as available.
   */
  private fun replyIsActive(
      connector: SHealthConnector,
      result: MethodChannel.Result,
  ) = result.success(connector.isServiceAvailable(SHealthConnector.ServiceType.SAMSUNG))

  private fun replyIsShealthAvailable(
      connector: SHealthConnector,
      result: MethodChannel.Result,
  ) {
    // this method check is SHealth app installed on users device
    val isInstalled = connector.isSamsungHealthInstalled()
    result.success(isInstalled)
  }

  private fun setupChannel(
      messenger: BinaryMessenger,
      handler: MethodChannel.MethodCallHandler,
  ) {
    // The channel is kept so that onDetachedFromEngine can unregister the handler.
    channel =
        MethodChannel(messenger, "module_shealth").apply {
          setMethodCallHandler(handler)
        }
  }

  /**
   * Replies false without touching the connector when Samsung Health is not installed. Otherwise
   * it replies with the boolean from startIntegration.
   */
  private fun startIntegration(
      connector: SHealthConnector,
      dataTypes: List<HealthDataType>,
      result: MethodChannel.Result,
  ) {
    val isInstalled = connector.isSamsungHealthInstalled()
    if (isInstalled) {
      Log.d(TAG, "startSHealthIntegration")

      val isPermissionGranted = connector.startIntegration(dataTypes)
      result.success(isPermissionGranted)
    } else {
      result.success(false)
    }
  }

  /**
   * Uses the same install guard as startIntegration, replying false when the app is missing.
   */
  private fun stopIntegration(
      connector: SHealthConnector,
      dataTypes: List<HealthDataType>,
      result: MethodChannel.Result,
  ) {
    val isInstalled = connector.isSamsungHealthInstalled()
    if (isInstalled) {
      Log.d(TAG, "stopSHealthIntegration")

      val isStopped = connector.stopIntegration()
      result.success(isStopped)
    } else {
      result.success(false)
    }
  }

  /**
   * Returns the cached connector if there is one. Once it is cached, the activity argument is
   * ignored.
   */
  fun getHealthService(activity: Activity): SHealthConnector {
    return healthService
        ?: SHealthConnector(
            activity,
            dataTypes,
        ).apply {
          healthService = this
        }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    setupChannel(binding.binaryMessenger, this)
  }

  override fun onDetachedFromActivity() {
    // While activity is null, every call goes to the error branch in onMethodCall.
    activity = null
  }

  /**
   * Calls that arrive between this and reattachment are answered with an error.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Unregistering the handler stops the engine from routing further calls to this instance.
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(
      call: MethodCall,
      result: MethodChannel.Result,
  ) {
    // Stays false when there is no activity or the method name is unknown. A warning is logged,
    // and result gets an error without an activity, or notImplemented for an unknown name.
    var handled = false
    activity?.let { activity ->
      val method = HealthMethod.fromMethodName(call.method)
      if (method != null) {
        val connector = getHealthService(activity)
        // The when covers every HealthMethod constant, so a new constant needs a branch here and
        // in fromMethodName.
        when (method) {
          HealthMethod.IS_SHEALTH_AVAILABLE -> replyIsShealthAvailable(connector, result)
          HealthMethod.IS_ACTIVE -> replyIsActive(connector, result)
          HealthMethod.AUTHORIZE_SHEALTH_INTEGRATION ->
              authorizeIntegration(connector, dataTypes, result)
          HealthMethod.START_SHEALTH_INTEGRATION -> startIntegration(connector, dataTypes, result)
          HealthMethod.STOP_SHEALTH_INTEGRATION -> stopIntegration(connector, dataTypes, result)
        }
        // Each helper has already answered, or will answer, the result, so the fallback below must
        // not reply again.
        handled = true
      }
    }
    if (!handled) {
      Log.w(TAG, "onMethodCall with null activity")
      if (activity == null) result.error(TAG, "onMethodCall with null activity", null) else result.notImplemented()
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  enum class HealthMethod(val methodName: String) {
    IS_SHEALTH_AVAILABLE("isSHealthAvailable"),
    IS_ACTIVE("isActive"),
    AUTHORIZE_SHEALTH_INTEGRATION("authorizeSHealthIntegration"),
    START_SHEALTH_INTEGRATION("startSHealthIntegration"),
    STOP_SHEALTH_INTEGRATION("stopSHealthIntegration");

    companion object {
      /**
       * Returns null for names that have no constant. For example, "getPlatformVersion" gives
       * null, and the call gets notImplemented when an activity is present.
       */
      fun fromMethodName(methodName: String): HealthMethod? {
        return when (methodName) {
          IS_SHEALTH_AVAILABLE.methodName -> IS_SHEALTH_AVAILABLE
          IS_ACTIVE.methodName -> IS_ACTIVE
          AUTHORIZE_SHEALTH_INTEGRATION.methodName -> AUTHORIZE_SHEALTH_INTEGRATION
          START_SHEALTH_INTEGRATION.methodName -> START_SHEALTH_INTEGRATION
          STOP_SHEALTH_INTEGRATION.methodName -> STOP_SHEALTH_INTEGRATION
          else -> null
        }
      }
    }
  }

  private companion object Plugin {
    /**
     * Used as the log tag and as the error code in replies that have no activity.
     */
    const val TAG = "ModuleShealthPlugin"
  }
}
