/*
 * Holds one typed value with a start and optional end time, plus environment, data-type and
 * category codes, and stores that value in whichever nullable slot fits the category.
 * Factory.build reads dataType.category, converts the raw value into the matching slot and leaves
 * the other slots null. equals and hashCode both cover all twelve constructor fields. toString
 * joins the code, the formatted dates, the environment and category names and the first non-null
 * value with '#'. Text for toString comes from decode, which holds CipherState.lock while it uses
 * the shared key and index fields.
 */
package com.garlerex.connector.sdk.model.data

import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import cipher.CipherState
import com.garlerex.connector.sdk.core.Environment
import com.garlerex.connector.sdk.model.Details
import app.date.formatDate
import java.util.Date

/**
 * A single data value with its time range, type codes and optional details.
 */
public class DataEntry internal constructor(
    public val code: String,
    public val startDate: Date,
    public val endDate: Date?,
    public val environmentCode: Int,
    public val dataTypeCode: Int,
    public val categoryCode: Int,
    public val doubleValue: Double? = null,
    public val longValue: Long? = null,
    public val booleanValue: Boolean? = null,
    public val dateValue: Date? = null,
    public val stringValue: String? = null,
    public val details: Details? = null,
) {

    /**
     * build fills dateValue only for the DATE category, so this is null for entries of other
     * categories.
     */
    public val valueDate: Date?
        get() {
            return dateValue
        }

    /**
     * Gets the label
     */
    public val label: String?
        get() {
            // Reads stringValue, which build sets only for the STRING category.
            return stringValue
        }

    /**
     * Gets the start time
     */
    public val startTime: Date
        get() {
            return startDate
        }

    /**
     * Gets the end time
     */
    public val endTime: Date?
        get() {
            return endDate
        }

    /**
     * Returns the data-type code, not the category or environment code.
     */
    public val sourceCodeValue: Int
        get() {
            return dataTypeCode
        }

    override fun toString(): String {
        // Takes the first non-null slot in the order double, long, string, boolean, date, and
        // otherwise falls back to decoded text. Entries from build fill at most one slot, so the
        // order only matters for entries made directly with the constructor.
        val value: Any =
            doubleValue ?: longValue ?: stringValue ?: booleanValue ?: dateValue
            ?: decode("", (ViewConfiguration.getLongPressTimeout() shr 16) + 53849).intern()
        return buildString {
            // Each decode call here passes a salt computed from an Android call plus a constant.
            append(decode("", 34630 - MotionEvent.axisFromString("")).intern())
            append(code)
            append('#')
            append(formatDate(startDate, decode("", 31468 - Process.getGidForName("")).intern()))
            append('#')
            // When endDate is null, append receives null and writes the four characters "null"
            // between the separators.
            append(endDate?.let { formatDate(it, decode("", View.MeasureSpec.getSize(0) + 31469).intern()) })
            append('#')
            append(Environment.fromCode(environmentCode).name)
            append('#')
            append(DataCategory.fromCode(categoryCode).name)
            append('#')
            append(value)
        }
    }

    /**
     * Compares every constructor field, including details, so it agrees field for field with
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataEntry) return false

        if (code != other.code) return false
        if (startDate != other.startDate) return false
        if (endDate != other.endDate) return false
        if (environmentCode != other.environmentCode) return false
        if (dataTypeCode != other.dataTypeCode) return false
        if (categoryCode != other.categoryCode) return false
        if (doubleValue != other.doubleValue) return false
        if (longValue != other.longValue) return false
        if (booleanValue != other.booleanValue) return false
        if (dateValue != other.dateValue) return false
        if (stringValue != other.stringValue) return false
        if (details != other.details) return false

        return true
    }

    /**
     * Uses the usual 31-multiplier fold over the same fields as equals, and each null field
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + startDate.hashCode()
        result = 31 * result + (endDate?.hashCode() ?: 0)
        result = 31 * result + environmentCode
        result = 31 * result + dataTypeCode
        result = 31 * result + categoryCode
        result = 31 * result + (doubleValue?.hashCode() ?: 0)
        result = 31 * result + (longValue?.hashCode() ?: 0)
        result = 31 * result + (booleanValue?.hashCode() ?: 0)
        result = 31 * result + (dateValue?.hashCode() ?: 0)
        result = 31 * result + (stringValue?.hashCode() ?: 0)
        result = 31 * result + (details?.hashCode() ?: 0)
        return result
    }

    public companion object Factory {
        public fun build(
            code: String,
            startDate: Date,
            endDate: Date?,
            environment: Environment,
            dataType: DataType,
            value: Any?,
            details: Details? = null,
        ): DataEntry {
            // The when covers every category, and each branch sets at most one value slot.
            return when (dataType.category) {
                DataCategory.LONG -> DataEntry(
                    code = code,
                    startDate = startDate,
                    endDate = endDate,
                    environmentCode = environment.code,
                    dataTypeCode = dataType.code,
                    categoryCode = dataType.category.code,
                    longValue = (value as? Number)?.toLong() ?: value?.toString()?.toLong(),
                    details = details,
                )

                DataCategory.BOOLEAN -> DataEntry(
                    code = code,
                    startDate = startDate,
                    endDate = endDate,
                    environmentCode = environment.code,
                    dataTypeCode = dataType.code,
                    categoryCode = dataType.category.code,
                    booleanValue = value?.toString()?.toBoolean(),
                    details = details,
                )

                DataCategory.DATE -> DataEntry(
                    code = code,
                    startDate = startDate,
                    endDate = endDate,
                    environmentCode = environment.code,
                    dataTypeCode = dataType.code,
                    categoryCode = dataType.category.code,
                    dateValue = value as? Date,
                    details = details,
                )

                DataCategory.DOUBLE -> DataEntry(
                    code = code,
                    startDate = startDate,
                    endDate = endDate,
                    environmentCode = environment.code,
                    dataTypeCode = dataType.code,
                    categoryCode = dataType.category.code,
                    doubleValue = value?.toString()?.toDouble(),
                    details = details,
                )

                DataCategory.STRING -> DataEntry(
                    code = code,
                    startDate = startDate,
                    endDate = endDate,
                    environmentCode = environment.code,
                    dataTypeCode = dataType.code,
                    categoryCode = dataType.category.code,
                    stringValue = value?.toString(),
                    details = details,
                )

                // Both value and details are dropped, so all value slots and details stay null.
                DataCategory.OTHER -> DataEntry(
                    code = code,
                    startDate = startDate,
                    endDate = endDate,
                    environmentCode = environment.code,
                    dataTypeCode = dataType.code,
                    categoryCode = dataType.category.code,
                )
            }
        }
    }
}

/**
 * XORed into every output character after the per-position salt mix.
 */
private const val DECODE_KEY: Long = -7977430981112515872L

// Decodes an obfuscated string literal with the given salt.
private fun decode(value: String, salt: Int): String {
    // The output always has the same length as the input.
    val chars = value.toCharArray()
    // key and index are shared fields on CipherState, so the lock keeps concurrent callers from
    // overwriting each other's state mid-loop.
    synchronized(CipherState.lock) {
        CipherState.key = salt
        val result = CharArray(chars.size)
        CipherState.index = 0
        while (true) {
            val i = CipherState.index
            if (i >= chars.size) {
                // Returning from inside the synchronized block still releases the lock.
                return String(result)
            }
            // key*i is Int math and may wrap. At i = 0 the product is 0, so the salt has no effect
            // on the first character. The Long result is cut to its low 16 bits by
            // toInt().toChar().
            result[i] = ((chars[i].code xor (CipherState.key * i)).toLong() xor DECODE_KEY).toInt().toChar()
            CipherState.index++
        }
    }
}
