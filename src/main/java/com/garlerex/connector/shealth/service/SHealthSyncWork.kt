/*
 * Runs as a coroutine background job that syncs one health data type, named in its input data,
 * from the Samsung Health data store. The store is built lazily, and building it starts the
 * connection. The job suspends on a deferred that the connection listener completes on either
 * success or failure. A session built from stored credentials supplies the access token. Step
 * types get resolvers chosen by permission for raw reads and recent aggregates, and every other
 * type goes to a single resolver.
 */
package com.garlerex.connector.shealth.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.internal.healthdata.RemoteConnectionException
import com.garlerex.connector.sdk.auth.CredentialStore
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger
import kotlinx.coroutines.CompletableDeferred
import datasync.HealthDataSync
import app.health.SHealthResolver
import renbefen.HealthDataType
import renbefen.HealthDataType.STEP_COUNT
import renbefen.HealthDataType.STEP_DAILY_TREND
import app.permission.PermissionRegistry
import app.upload.DataSourceSync
import app.health.work.SHealthDataResolver

internal class SHealthSyncWork(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams), HealthDataStore.ConnectionListener {

    /**
     * Set by the listener callbacks; doWork only builds the store and waits while it is false.
     */
    private var connected = false
    /**
     * Completed by onConnected or onConnectionFailed, so the await in doWork returns after either
     * outcome; a second complete call has no effect.
     */
    private val connection = CompletableDeferred<Unit>()

    /**
     * Building the store registers this worker as its listener and calls connectService with 2000,
     * so the first access starts the callbacks that complete connection.
     */
    private val healthDataStoreLazy: Lazy<HealthDataStore> = lazy {
        HealthDataStore(context, this@SHealthSyncWork)
            .apply { connectService(2000) }
    }
    private val healthDataStore: HealthDataStore
        get() = healthDataStoreLazy.value

    /**
     * Built at most once. It is null when reading credentials or building the client throws, and
     * doWork then sees a null access token.
     */
    private val sessionLazy: Lazy<HealthDataSync?> = lazy { createSession(context) }
    private val session: HealthDataSync?
        get() = sessionLazy.value

    override fun onConnected() {
        Logger.info(this::class.java.simpleName, "HealthDataStore::onConnected")
        connected = true
        connection.complete(Unit)
    }

    override fun onConnectionFailed(result: HealthConnectionErrorResult?) {
        Logger.warn(this::class.java.simpleName, "HealthDataStore::onConnectionFailed::$result")
        connected = false
        // Completing on failure too keeps doWork from waiting forever; doWork goes on to the token
        // check either way.
        connection.complete(Unit)
    }

    override fun onDisconnected() {
        Logger.info(this::class.java.simpleName, "HealthDataStore::onDisconnected")
        // Only clears the flag and leaves the deferred as it is.
        connected = false
    }

    override suspend fun doWork(): Result {

        // A missing key gives null here, and the work then ends with failure, so WorkManager does
        // not retry it.
        val type = inputData.getString(SHealthDataTypeKey)?.let { dataType ->
            Logger.debug(TAG, "DataType: $dataType")
            HealthDataType.fromString(dataType)
        }

        if (type == null) {
            Logger.warn(this::class.java.simpleName, "Type is null, can't schedule Work thread.")
            return Result.failure()
        }

        // The store connects when it is first built; the work waits for the listener's answer.
        if (!connected) {
            // Reading the value builds the store and starts its connection; await then suspends
            // until a listener callback completes the deferred.
            healthDataStoreLazy.value
            connection.await()
        }

        // This is the first access to the session, so a credential error shows up here as a null
        // token.
        val accessToken = session?.networkClient?.getAccessToken()
        if (accessToken == null) {
            Logger.warn(this::class.java.simpleName, "accessToken is null, can't schedule Work thread.")
            return Result.failure()
        }

        val resolver = SHealthResolver(accessToken, healthDataStore)
        Logger.info(this::class.java.simpleName, "Starting Resolver Work for ${type.name}")

        return when (type) {
            // The raw read needs STEP_COUNT permission, while the aggregate prefers
            // STEP_DAILY_TREND and falls back to STEP_COUNT.
            STEP_COUNT, STEP_DAILY_TREND -> {
                val stepCountResolver =
                    if (hasPermission(STEP_COUNT)) SHealthDataResolver(
                        STEP_COUNT,
                        resolver,
                        session!!
                    )
                    else null

                val stepTrendAggregatedResolver =
                    when {
                        hasPermission(STEP_DAILY_TREND) -> SHealthDataResolver(
                            STEP_DAILY_TREND,
                            resolver,
                            session!!
                        )

                        hasPermission(STEP_COUNT) -> SHealthDataResolver(
                            STEP_COUNT,
                            resolver,
                            session!!
                        )

                        else -> null
                    }

                // Both calls run when their resolvers exist. The raw read's result wins, then the
                // aggregate's, and with neither permission the work fails. Example: with only
                // STEP_COUNT granted, there are two STEP_COUNT resolvers, both run, and readData's
                // result is returned unless it is null.
                val rawData = stepCountResolver?.readData()

                val aggregate = stepTrendAggregatedResolver?.aggregateRecent()

                rawData
                    ?: aggregate
                    ?: Result.failure()
            }

            else -> {
                // session!! cannot throw here, because a null session already ended the work at
                // the token check.
                SHealthDataResolver(type, resolver, session!!).resolveData()
            }
        }
    }

    /**
     * A RemoteConnectionException from the permission query is logged and counted as not granted.
     */
    private fun hasPermission(type: HealthDataType): Boolean {
        try {
            if (PermissionRegistry.isGranted(type, HealthPermissionManager(healthDataStore))) {
                return true
            }
            Logger.debug(this::class.java.simpleName, "READ Type $type not granted by user, skipping.")

        } catch (ex: RemoteConnectionException) {
            Logger.exception(this::class.java.simpleName, ex)
        }

        return false
    }

    private fun createSession(context: Context): HealthDataSync? {
        // Any exception from reading CredentialStore or building the clients is logged and turned
        // into null rather than escaping the worker.
        return kotlin.runCatching {

            val storage = CredentialStore(context)
            val sessionToken = storage.getSessionToken()
            val refreshToken = storage.getRefreshToken()
            val tokenPart = storage.getTokenPart()

            val client = DataSourceSync(
                context = context,
                source = Environment.SAMSUNG_HEALTH,
                accessToken = sessionToken,
                appId = refreshToken,
                appSecret = tokenPart
            )

            HealthDataSync(client)

        }.onFailure {
            Logger.error("SHealthSyncWork", it.message, it)
        }.getOrNull()
    }

    companion object {
        const val TAG = "SHealthSyncWork"
        /**
         * Input-data key that doWork reads for the data type string.
         */
        const val SHealthDataTypeKey = "SHealthDataTypeKey"
    }
}
