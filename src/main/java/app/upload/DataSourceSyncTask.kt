/*
 * Runs one registration or removal of a data source on an AsyncTask background thread. The delete
 * flag given at construction chooses which. On success it stores in AuthPreferences whether the
 * source is now registered, keyed by the source name, and logs the action. A failure is only
 * logged, so the stored flag stays as it was. Any exception is logged, and the task returns null
 * in every case.
 */
package app.upload

import android.os.AsyncTask
import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.logger.Logger

/**
 * Helper class for syncing data source
 *
 */
class DataSourceSyncTask(private val networkClient: DataSourceSync, private val delete: Boolean): AsyncTask<String, Void, String>() {

    /**
     * The vararg strings are never read; all input comes from the constructor.
     */
    override fun doInBackground(vararg strings: String): String? {
        try {
            val success: Boolean
            if (delete) {
                success = networkClient.deleteDataSource()
                if (success) {
                    storeSourceSet(false)
                    logSuccess(networkClient.getDataSource(),"DELETE")
                } else {
                    logFailure(networkClient.getDataSource(), "DELETE")
                }
            } else if (!delete) {
                success = networkClient.postDataSource()
                if (success) {
                    storeSourceSet(true)
                    logSuccess(networkClient.getDataSource(),"POST")
                } else {
                    logFailure(networkClient.getDataSource(), "POST")
                }
            }
        } catch (e: Exception) {
            // Catches whatever the sync calls throw beyond the failures they already turn into
            // false.
            Logger.error(DataSourceSyncTask::class.java.simpleName,"DataSourceSupportOperation::doInBackground::Data source was unknown: ${e.localizedMessage}", e)
        }
        return null
    }

    private fun logSuccess(dataSource: Environment, action: String) {
        Logger.info(DataSourceSyncTask::class.java.simpleName, "doInBackground::Uploading data source " +
                "${dataSource.getName()} success - $action")
    }

    private fun logFailure(dataSource: Environment, action: String) {
        Logger.warn(DataSourceSyncTask::class.java.simpleName, "doInBackground::Uploading data source " +
                "${dataSource.getName()} failed - $action")
    }

    /**
     * The key is PREF_SDK_SOURCE_SET_ plus the source name; for a source named X it is
     * PREF_SDK_SOURCE_SET_X. The value is true after a POST and false after a DELETE.
     */
    private fun storeSourceSet(sourceSend: Boolean) {
        AuthPreferences.putBoolean(
            "PREF_SDK_SOURCE_SET_" + networkClient.getDataSource().getName(),
            sourceSend
        )
    }
}
