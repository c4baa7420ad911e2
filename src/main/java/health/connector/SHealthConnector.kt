package health.connector

import android.app.Activity
import android.content.pm.PackageManager
import app.permission.PermissionRegistry
import app.upload.DataSourceSync
import app.writer.HealthWriter
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthResultHolder
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.auth.CredentialStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import datasync.HealthDataSync
import exceptions.AccessTokenInvalidException
import health.connector.error.ConnectorException
import health.connector.error.EmptyPermissionException
import renbefen.HealthDataType

/**
 * Connector for Samsung Health API.
 */
class SHealthConnector constructor(private val activity: Activity, private val connectedTypes: List<HealthDataType>) {

    enum class ServiceType {
        SAMSUNG
    }

    /**
     * Set by stopIntegration and cleared by initStore; while true, onConnected will not open the
     * permission UI.
     */
    private var integrationStopped = false
    private lateinit var mStore: HealthDataStore
    private var callback: AuthCallback? = null
    private var writer: HealthWriter? = null

    private var credentialStore: CredentialStore? = null

    /**
     * Listener used to track user's permission assignment for sensors
     */
    private val permissionListener = HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> { result ->
        result.resultMap?.let { map ->
            when {
                // Partial denial still authorizes: rejected types are unregistered and
                // onAuthorized(true) is sent if anything was granted.
                map.containsValue(false) -> {
                    // we need to know what type was rejected
                    map.entries.forEach {
                        if (it.value == false) {
                            Logger.warn(javaClass.simpleName, "mPermissionListener::Initial permission contains false: ${it.key.dataType}. User declined permission to read data")
                            // remove rejected permissions from registry
                            PermissionRegistry.unregister(it.key.dataType)
                        }
                        if (it.value == true) {
                            Logger.info(javaClass.simpleName, "mPermissionListener::Permission ${it.key.dataType} granted")
                        }
                    }
                    // some permission were rejected, but some are still granted
                    if (map.containsValue(true)) {
                        callback?.onAuthorized(true)
                    } else {
                        // everything is rejected
                        callback?.onAuthorized(false)
                        // Skips the "permissions granted" log below when every permission was
                        // denied.
                        return@ResultListener
                    }
                }
                else -> {
                    // all is well, start tracking
                    callback?.onAuthorized(true)
                }
            }
            Logger.info("SHealthConnector", "mPermissionListener::Permissions granted -> can start SHealth Client")
        }
                ?: callback?.onError(EmptyPermissionException("Permission list was empty or null"))
    }

    /**
     * Listener used to monitor HealthDataStore connection state.
     */
    private val connectionListener = object : HealthDataStore.ConnectionListener {
        /**
         * Callback that notifies if the connection to the Health data store has succeeded
         */
        override fun onConnected() {
            when {
                // Compared with true because hasPermissions returns null when the check fails, and
                // null must fall through to the request branch. The call also narrows the registry
                // to granted types.
                hasPermissions() == true -> {
                    // start tracking if permission is granted
                    Logger.info(javaClass.simpleName, "mConnectionListener::Permissions were already granted -> can start SHealth Client")
                    callback?.onAuthorized(true)
                }
                // If permissions are missing while integrationStopped is true, nothing is sent to the
                // callback.
                !integrationStopped -> {
                    // request permission unless the integration was stopped
                    Logger.info(javaClass.simpleName, "mConnectionListener::Permissions not granted -> requesting")
                    requestPermissions()
                }
            }
        }

        /**
         * Callback that notifies if connection to the Health data store has failed.
         * @param error HealthConnectionErrorResult object that provides connection error codes and able to handle result
         */
        override fun onConnectionFailed(error: HealthConnectionErrorResult) {
            Logger.error(javaClass.simpleName, "onConnectionFailed::Health data service is not available. Message: $error")
            // ConnectorCallback turns this into a bare ConnectorException, so the message only
            // reaches the log.
            callback?.onFailure("onConnectionFailed::Health data service is not available. Message: $error")
        }

        override fun onDisconnected() {
            Logger.warn(javaClass.simpleName, "onDisconnected::Health data service is disconnected")
            callback?.onFailure("onDisconnected::Health data service is disconnected")
        }
    }

    /**
     * Failures here are only logged, so construction never throws; a missing token leaves the
     * connector without a writer until connect or startIntegration rebuilds it.
     */
    init {
        try {
            val context = activity.applicationContext
            AuthPreferences.init(context)
            initStore()
            // Start from only this connector's types, discarding whatever was registered earlier.
            PermissionRegistry.permissions().clear()
            PermissionRegistry.register(connectedTypes)

            // Reconnects on construction only when a writer exists and reports itself enabled.
            if (isServiceAvailable(ServiceType.SAMSUNG)) {
                connectStore({ success ->
                    if (success) {
                        startIntegration(PermissionRegistry.registeredTypes())
                    } else {
                        Logger.warn(javaClass.simpleName, "Reconnect DataStore during initialization failed. Call Authorize->Start manually.")
                    }
                }, { error -> Logger.exception(javaClass.simpleName, "Error in Reconnect DataStore during initialization.", error) })
            }
        } catch (e: AccessTokenInvalidException) {
            Logger.report(SHealthConnector::class.java.simpleName, e.message, e)
        } catch (e: ConnectorException) {
            Logger.exception(SHealthConnector::class.java.simpleName, e.message, e)
        }
    }

    /**
     * Connects to SHealth Service
     * - sets AuthCallback
     * - disconnects from service (just to be sure)
     * - attempts to connect
     *
     * @param onAuthorized triggered on successful authorization
     * @param onError triggered on authorization error
     */
    private fun connectStore(onAuthorized: (Boolean) -> Unit, onError: (Exception) -> Unit) {
        try {
            // Replaces any earlier callback, so listener events always go to the most recent
            // connect caller.
            callback = ConnectorCallback(onAuthorized, onError)
            // Disconnect first so connectService always starts from a fresh connection.
            mStore.disconnectService()
            mStore.connectService(5000L)
        } catch (e: Exception) {
            Logger.exception(SHealthConnector::class.java.simpleName, e.message, e)
        }
    }

    private fun requestPermissions() {
        val keys = PermissionRegistry.permissions()
        val permissionManager = HealthPermissionManager(mStore)
        try {
            // Show user permission UI to allow or deny the use of Health Data
            permissionManager.requestPermissions(keys, activity).setResultListener(permissionListener)
        } catch (e: Exception) {
            Logger.exception(SHealthConnector::class.java.simpleName, "Permission settings failure.", e)
            callback?.onError(e)
        }

    }

    /**
     * Reports if permissions are present
     *
     * @return true if at least one permission is granted, false otherwise, null if the method was unable to check the permissions
     */
    fun hasPermissions(): Boolean? {
        // A failed permission check is passed on as null rather than false.
        val granted = getGrantedTypes() ?: return null
        return try {
            // keep only the granted types registered
            if (granted.isNotEmpty()) {
                // Replaces the registry with the granted types, so denied types drop out of later
                // requests and checks.
                PermissionRegistry.permissions().clear()
                PermissionRegistry.register(granted)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Logger.exception(SHealthConnector::class.java.simpleName, "PermissionCheck request failed.", e)
            false
        }
    }

    /**
     * Defines implementation specific callback for methods that requests permissions.
     *
     * @param authorizedListener triggered with the authorization result
     * @param errorListener triggered on error
     */
    private class ConnectorCallback(private val authorizedListener: (Boolean) -> Unit, private val errorListener: (Exception) -> Unit) : AuthCallback {
        override fun onError(e: Exception) {
            errorListener(e)
        }

        override fun onAuthorized(success: Boolean) {
            authorizedListener(success)
        }

        override fun onFailure(e: String) {
            // The failure text is discarded; only a new ConnectorException is forwarded.
            errorListener(ConnectorException())
        }
    }

    /**
     * Initializes the Connection and requests permission request from user for given data types. Use this method to trigger the flow.
     */
    fun connect(types: List<HealthDataType>, onAuthorized: (Boolean) -> Unit, onError: (Exception) -> Unit) {
        // A token failure is reported through onError, but connecting still continues.
        ensureWriter(onError)
        Logger.info(SHealthConnector::class.java.simpleName, "Trying to connect health store service")
        // Adds to the registry without clearing it, so earlier types stay registered.
        PermissionRegistry.register(types)
        connectStore(onAuthorized, onError)
    }

    private fun ensureWriter(onError: (Exception) -> Unit) {
        if (writer == null) {
            try {
                initStore()
            } catch (e: AccessTokenInvalidException) {
                Logger.exception(SHealthConnector::class.java.simpleName, e.message, e)
                onError(e)
            }
        }
    }

    /**
     * Checks permissions for every registered type
     *
     * @return a list of granted types, null if the check failed
     */
    fun getGrantedTypes(): List<HealthDataType>? {
        return try {
            val pm = HealthPermissionManager(mStore)
            val keys = PermissionRegistry.permissions()
            val acquired = pm.isPermissionAcquired(keys)
            // Only keys whose value is true are kept; keys with no registered type are dropped.
            acquired.filter { it.value == true }.keys.mapNotNull { PermissionRegistry.typeFor(it) }
        } catch (e: Exception) {
            Logger.exception(SHealthConnector::class.java.simpleName, "PermissionRetrieve request failed.", e)
            null
        }
    }

    @Throws(AccessTokenInvalidException::class)
    private fun initStore() {
        // Config is built first, so a missing token throws before mStore, writer or integrationStopped
        // are changed.
        val config = buildConfig()
        mStore = HealthDataStore(activity, connectionListener)
        writer = HealthWriter(activity.applicationContext, mStore, config)
        // Lets the next onConnected request permissions again after stopIntegration.
        integrationStopped = false
    }

    /**
     * Tries to build proper data sync configuration from access credentials
     * @return an instance of health data sync
     * @throws AccessTokenInvalidException if no token was found
     */
    @Throws(AccessTokenInvalidException::class)
    fun buildConfig(): HealthDataSync {
        // All three credential parts are required; any missing one throws and no config is built.
        credentialStore = CredentialStore(activity)
        val sessionToken = credentialStore?.getSessionToken()
                ?: throw AccessTokenInvalidException()
        val refreshToken = credentialStore?.getRefreshToken()
                ?: throw AccessTokenInvalidException()
        val apiUser = credentialStore?.getTokenPart()
                ?: throw AccessTokenInvalidException()
        return HealthDataSync(DataSourceSync(activity.applicationContext, Environment.SAMSUNG_HEALTH, sessionToken, refreshToken, apiUser))
    }

    /**
     * Reports whether a service is available
     *
     * @param service name of service to check for: ServiceType.SAMSUNG (for Samsung Health)
     *
     * @return true if service is connected and data can be read from it, false otherwise
     */
    fun isServiceAvailable(service: ServiceType): Boolean {
        // Depends only on the current writer; false when there is none.
        return writer?.isEnabled() ?: false
    }

    /**
     * Checks if required Samsung Health Applications are installed on device
     *
     * @return true if all packages are installed, false otherwise
     */
    fun isSamsungHealthInstalled(): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, which the catch turns into false.
            val info = activity.packageManager.getPackageInfo("com.sec.android.app.shealth", PackageManager.GET_ACTIVITIES)
            Logger.info(SHealthConnector::class.java.simpleName, "isSamsungHealthInstalled::SHealth Package ${info.packageName} is installed. SHealth integration is possible.")
            true
        } catch (e: Exception) {
            Logger.exception(SHealthConnector::class.java.simpleName, e.message, e)
            false
        }
    }

    /**
     * Starts integration with SHealth using Connector.
     */
    fun startIntegration(requestedTypes: List<HealthDataType>): Boolean {
        return writer?.let { writer ->
            // keep only the requested types that are granted
            val validTypes = ArrayList<HealthDataType>()
            val pm = HealthPermissionManager(mStore)
            // Iterates a copy of the registry. Types that were requested but never registered are
            // never matched.
            PermissionRegistry.permissions().toList().forEach { key ->
                requestedTypes.firstOrNull { it.packageName == key.dataType }?.let { type ->
                    if (PermissionRegistry.isGranted(type, pm)) {
                        validTypes.add(type)
                    } else {
                        // we did not get it granted, we cannot get the data :(
                        Logger.warn(SHealthConnector::class.java.simpleName, "READ Type $type not granted by user, skipping.")
                    }
                }
            }

            Logger.debug(SHealthConnector::class.java.simpleName, "startSHealthIntegration::withTypes::${validTypes.joinToString()}")
            if (!isServiceAvailable(ServiceType.SAMSUNG)) {
                // recreate the writer if the service is not available
                ensureWriter { Logger.failure(javaClass.simpleName, it) }
            }
            val currentWriter = this.writer ?: return false
            // Only granted types are passed, and the list may be empty.
            currentWriter.write(validTypes)
            return true
        }
                ?: run {
                    Logger.error(SHealthConnector::class.java.simpleName, "HealthStore instance is null. Connector instance should be not destroyed")
                    false
                }
    }

    /**
     * Stops integration with Samsung Health, also aborts any running workers
     *
     * @return true if the data gathering has been stopped, false error
     */
    fun stopIntegration(): Boolean {
        // Blocks the permission prompt in onConnected until initStore runs again.
        integrationStopped = true
        if (writer == null) {
            try {
                // no writer present, build one just to stop it
                val store = HealthDataStore(activity.applicationContext, connectionListener)
                val config = buildConfig()
                HealthWriter(activity.applicationContext, store, config).stop()
            } catch (t: Throwable) {
                Logger.exception(SHealthConnector::class.java.simpleName, t.message, t)
                return false
            }
        } else {
            writer?.stop()
            // A null writer makes isServiceAvailable false and lets ensureWriter rebuild it on the
            // next connect.
            writer = null
            return true
        }
        return true
    }

    companion object

}
