/*
 * Filters health readings and uploads them through a DataSourceSync client. For each data type and
 * query kind, it records the time of the last successful upload in AuthPreferences.
 * getLastUploadTime and saveLastUpload share one key pattern, and both upload methods write it
 * only after the client reports success. Empty input counts as success without any network call,
 * while input whose every entry is filtered out counts as failure.
 */
package datasync

import com.garlerex.connector.sdk.auth.AuthPreferences
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataCategory
import com.garlerex.connector.sdk.model.data.DataEntry
import com.garlerex.connector.sdk.model.source.SourceConfiguration
import app.date.truncateToDay
import renbefen.HealthDataType
import app.upload.DataSourceSync
import java.util.Date

class HealthDataSync(val networkClient: DataSourceSync) {

    /**
     * The value becomes the suffix of the preference key, keeping aggregate and read timestamps
     * apart.
     */
    enum class QueryType(val value: String) {
        AGGREGATE("aggregate"),
        READ("read")
    }

    companion object {
        /**
         * Keeps DOUBLE and LONG entries only when their value is non-null and above zero; for
         * example, 0.0, -3 or null are dropped. Entries of any other category pass unchanged.
         */
        fun filterDaily(daily: List<DailyEntry>): List<DailyEntry> {
            return daily.filter {
                when (it.categoryCode) {
                    DataCategory.DOUBLE.code -> it.doubleValue?.let { value -> value > 0 } ?: false
                    DataCategory.LONG.code -> it.longValue?.let { value -> value > 0 } ?: false
                    else -> true
                }
            }
        }

        fun filterEpoch(epoch: List<DataEntry>): List<DataEntry> {
            return epoch.filter {
                when (it.categoryCode) {
                    DataCategory.DOUBLE.code -> it.doubleValue?.let { value -> value > 0 } ?: false
                    DataCategory.LONG.code -> it.longValue?.let { value -> value > 0 } ?: false
                    else -> true
                }
            }
        }
    }

    fun getLastUploadTime(dataType: HealthDataType, query: QueryType): Date {
        // For WEIGHT with AGGREGATE the key is com.samsung.health.weight_timestamp_aggregate. When
        // nothing is stored, the default is truncateToDay of the current time.
        val key = "${dataType.packageName}_timestamp_${query.value}"
        return Date(AuthPreferences.get<Long>(key, truncateToDay(Date()).time))
    }

    fun saveLastUpload(lastUpload: Date, dataType: HealthDataType, query: QueryType) {
        val key = "${dataType.packageName}_timestamp_${query.value}"
        AuthPreferences.put(key, lastUpload.time)
    }

    fun uploadDaily(
        dataType: HealthDataType,
        daily: List<DailyEntry>,
        query: QueryType,
    ): Boolean {
        if (daily.isEmpty()) return true
        val filtered = filterDaily(daily)
        Logger.log(HealthDataSync::class.java.simpleName, "runDataFetching::uploadDaily::${filtered.size}")
        if (filtered.isNotEmpty()) {
            val result = networkClient.uploadDaily(filtered)
            return if (result) {
                Logger.log(HealthDataSync::class.java.simpleName, "runDataFetching::uploadDaily::${dataType.packageName} - success")
                // Stores the current time, not a time taken from the entries, under the caller's
                // query key.
                saveLastUpload(Date(), dataType, query)
                true
            } else {
                Logger.log(HealthDataSync::class.java.simpleName, "runDataFetching::uploadDaily::${dataType.packageName} - failure")
                false
            }
        }
        // Reached when filtering removed every entry; no timestamp is saved.
        return false
    }

    fun registerSource(config: SourceConfiguration): Boolean {
        return networkClient.updateDeviceInformation(config)
    }

    fun uploadEpoch(dataType: HealthDataType, epoch: List<DataEntry>): Boolean {
        if (epoch.isEmpty()) return true
        val filtered = filterEpoch(epoch)
        Logger.log(HealthDataSync::class.java.simpleName, "runDataFetching::uploadEpoch::${filtered.size}")
        if (filtered.isNotEmpty()) {
            val result = networkClient.uploadEpoch(filtered)
            return if (result) {
                Logger.log(HealthDataSync::class.java.simpleName, "runDataFetching::uploadEpoch::${dataType.packageName} - success")
                // Epoch uploads always record under the READ key, whereas uploadDaily takes the
                // query kind as a parameter.
                saveLastUpload(Date(), dataType, QueryType.READ)
                true
            } else {
                Logger.log(HealthDataSync::class.java.simpleName, "runDataFetching::uploadEpoch::${dataType.packageName} - failure")
                false
            }
        }
        return false
    }
}
