/*
 * The four value fields that do not match the category are left null, so readers must check
 * categoryCode before picking a field. The environment, data type and category are kept only as
 * their int codes.
 */
package com.garlerex.connector.sdk.model.data

import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.model.Details
import java.util.Date

/**
 * One value for one day, with its type codes; the value sits in the field of its category.
 */
data class DailyEntry(
    val code: String,
    val date: Date,
    val environmentCode: Int,
    val dataTypeCode: Int,
    val categoryCode: Int,
    val doubleValue: Double? = null,
    val longValue: Long? = null,
    val booleanValue: Boolean? = null,
    val dateValue: Date? = null,
    val stringValue: String? = null,
    val details: Details? = null,
) {
    /**
     * Shorter read-only names for fields; dateValue has none.
     */
    val type: Int get() = dataTypeCode
    val number: Double? get() = doubleValue
    val longNumber: Long? get() = longValue
    val flag: Boolean? get() = booleanValue
    val text: String? get() = stringValue

    companion object {
        /** Numbers are converted to the category's type, so 12.7 as LONG gives 12. */
        fun create(
            code: String,
            date: Date,
            environment: Environment,
            dataType: DataType,
            value: Any?,
            details: Details? = null,
        ): DailyEntry {
            val category = dataType.category
            // A value of the wrong kind gives null instead of failing: the string "7" under DOUBLE
            // leaves doubleValue null. BOOLEAN is true only for text equal to "true" ignoring
            // case, so "1" gives false. OTHER fills no field.
            return DailyEntry(
                code, date, environment.code, dataType.code, category.code,
                doubleValue = if (category == DataCategory.DOUBLE) (value as? Number)?.toDouble() else null,
                longValue = if (category == DataCategory.LONG) (value as? Number)?.toLong() else null,
                booleanValue = if (category == DataCategory.BOOLEAN) value?.toString()?.toBoolean() else null,
                dateValue = if (category == DataCategory.DATE) value as? Date else null,
                stringValue = if (category == DataCategory.STRING) value?.toString() else null,
                details = details,
            )
        }
    }
}
