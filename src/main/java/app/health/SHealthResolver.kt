/*
 * Turns a data type and a date range into Samsung Health readings by walking the range one day at
 * a time and building a new type-specific reader for each day, passing the same token and store.
 * readDailyData gathers the daily summaries of every day into one list and hands it to the
 * callback once at the end. readEpochData instead hands each day's epoch entries to the callback
 * separately and then clears the shared list. Types without a matching branch are only logged, and
 * step epochs go through removeDuplicates after every add so that each time slot keeps only its
 * largest values.
 */
package app.health

import com.samsung.android.sdk.healthdata.HealthDataStore
import com.garlerex.connector.sdk.logger.Logger
import com.garlerex.connector.sdk.model.data.DailyEntry
import com.garlerex.connector.sdk.model.data.DataEntry
import renbefen.HealthDataType
import renbefen.HealthDataType.*
import health.connector.NextDayIfBefore
import java.util.Date

/**
 * Reads Samsung Health data day by day.
 * Each reader receives a [Date] object which corresponds to the day which is read,
 * which is why [readEpochData] and [readDailyData] iterate over all days of the requested period.
 */
@Suppress("ComplexMethod")
class SHealthResolver(@JvmField val accessToken: String, @JvmField val healthDataStore: HealthDataStore) {
    /**
     * Collects entries across all days into a single list. Readers that return a nullable entry
     * add nothing when they yield null, list readers add every element, and sleep adds its whole
     * list. The callback runs once after the last day and receives an empty list when no reader
     * produced anything.
     */
    fun readDailyData(type: HealthDataType, from: Date, to: Date, completionCallback: (List<DailyEntry>) -> Unit) {
        val dataEntries = mutableListOf<DailyEntry>()
        // The sequence starts with from itself, and each following date comes from
        // NextDayIfBefore(to). It stops as soon as that returns null, so from is read even when
        // the range holds no further day.
        generateSequence(from, NextDayIfBefore(to)).forEach { date ->
            when (type) {
                STEP_COUNT -> {
                    StepDataReader(accessToken, healthDataStore, date)
                        .aggregateDailySteps()?.also {
                            Logger.debug("DAILY-STEP_COUNT_AGR", it.toString())
                            dataEntries.add(it)
                        }
                }
                STEP_DAILY_TREND -> {
                    StepDataReader(accessToken, healthDataStore, date)
                        .readDailyTrend()?.also {
                            Logger.debug("DAILY-STEP_DAILY_TREND", it.toString())
                            dataEntries.add(it)
                        }
                }
                // readSleepDaily returns several summary entries for one night, which is why this
                // branch uses addAll rather than add.
                SLEEP -> {
                    SleepResolver(accessToken, healthDataStore, date).readSleepDaily()?.also {
                        Logger.debug("DAILY-SLEEP", it.toString())
                        dataEntries.addAll(it)
                    }
                }
                HEART_RATE -> {
                    HeartRateReader(accessToken, healthDataStore, date).readDailyAverage()?.also {
                        Logger.debug("DAILY-HEART_RATE", it.toString())
                        dataEntries.add(it)
                    }
                }
                WEIGHT -> {
                    WeightReader(accessToken, healthDataStore, date).readWeightData().forEach {
                        Logger.debug("DAILY-WEIGHT", it.toString())
                        dataEntries.add(it)
                    }
                }
                HEIGHT -> {
                    HeightReader(accessToken, healthDataStore, date).readHeight().forEach {
                        Logger.debug("DAILY-HEIGHT", it.toString())
                        dataEntries.add(it)
                    }
                }
                WAIST_CIRCUMFERENCE -> {
                    WaistCircumferenceReader(accessToken, healthDataStore, date).readWaistCircumference().forEach {
                        Logger.debug("DAILY-WAIST_CIRCUMFERENCE", it.toString())
                        dataEntries.add(it)
                    }
                }
                EXERCISE -> {
                    ExerciseReader(accessToken, healthDataStore, date).readDailyCalorie()?.also {
                        Logger.debug("DAILY-EXERCISE", it.toString())
                        dataEntries.add(it)
                    }
                }
                WATER_INTAKE -> {
                    WaterIntakeReader(accessToken, healthDataStore, date).readDailyWaterIntake().forEach {
                        Logger.debug("DAILY-WATER_INTAKE", it.toString())
                        dataEntries.add(it)
                    }
                }
                else -> {
                    // The type is the same for every day, so an unsupported type is logged once
                    // per day and the callback later receives an empty list.
                    Logger.debug("SHealthResolver", "The type $type does not have a matching DAILY resolver.")
                }
            }
        }
        completionCallback(dataEntries)
    }

    /**
     * Unlike readDailyData, this callback fires once per day, right after that day's readers
     * finish. The list it receives is the same instance that is cleared immediately afterwards, so
     * a callback that needs the entries later must copy them before returning. Days with nothing
     * read still trigger a call with an empty list.
     */
    @Suppress("LongMethod", "ComplexMethod")
    fun readEpochData(type: HealthDataType, from: Date, to: Date, completionCallback: (List<DataEntry>) -> Unit) {
        // Declared var because the result of removeDuplicates is assigned back to it. That result
        // is the very instance passed in, so the clear at the end of each day still empties the
        // list the callback saw.
        var dataEntries: MutableList<DataEntry> = mutableListOf()
        generateSequence(from, NextDayIfBefore(to)).forEach { date ->
            when (type) {
                STEP_COUNT -> {
                    // Each new step epoch is deduplicated only against entries gathered for this
                    // day, since the list is emptied between days. For example, a 40 followed by a
                    // 55 in the same slot leaves just the 55 once the second entry is added.
                    StepDataReader(accessToken, healthDataStore, date)
                        .readEpochs().forEach {
                            Logger.debug("EPOCH-STEP_COUNT", it.toString())
                            dataEntries.add(it)
                            // for steps, always remove duplicates
                            dataEntries = removeDuplicates(dataEntries)
                        }
                }
                // Nothing is added here, so each day of the range produces a callback with an
                // empty list for this type.
                STEP_DAILY_TREND -> {
                    // this value is treated during aggregation
                    Logger.info("EPOCH-STEP_DAILY_TREND", "This value is treated during aggregation.")
                }
                SLEEP -> {
                    SleepResolver(accessToken, healthDataStore, date).readSleepEpochs().forEach {
                        Logger.debug("EPOCH-SLEEP", it.toString())
                        dataEntries.add(it)
                    }
                }
                HEART_RATE -> {
                    HeartRateReader(accessToken, healthDataStore, date).readHeartRate().forEach {
                        Logger.debug("EPOCH-HEART_RATE", it.toString())
                        dataEntries.add(it)
                    }
                }
                WATER_INTAKE -> {
                    WaterIntakeReader(accessToken, healthDataStore, date).readWaterIntakeEpochs().forEach {
                        Logger.debug("EPOCH-WATER_INTAKE", it.toString())
                        dataEntries.add(it)
                    }
                }
                FLOORS_CLIMBED -> {
                    FloorsReader(accessToken, healthDataStore, date).readFloorsClimbed().forEach {
                        Logger.debug("EPOCH-FLOORS_CLIMBED", it.toString())
                        dataEntries.add(it)
                    }
                }
                OXYGEN_SATURATION -> {
                    OxygenSaturationReader(accessToken, healthDataStore, date).readOxygenSaturation().forEach {
                        Logger.debug("EPOCH-OXYGEN_SATURATION", it.toString())
                        dataEntries.add(it)
                    }
                }
                BODY_TEMPERATURE -> {
                    TemperatureReader(accessToken, healthDataStore, date).readEpochs().forEach {
                        Logger.debug("EPOCH-BODY_TEMPERATURE", it.toString())
                        dataEntries.add(it)
                    }
                }
                EXERCISE -> {
                    ExerciseReader(accessToken, healthDataStore, date).readExerciseRecords().forEach {
                        Logger.debug("EPOCH-EXERCISE", it.toString())
                        dataEntries.add(it)
                    }
                }
                BLOOD_PRESSURE -> {
                    BloodPressureReader(accessToken, healthDataStore, date).readEpochs().forEach {
                        Logger.debug("EPOCH", it.toString())
                        dataEntries.add(it)
                    }
                }
                HBA1C -> {
                    Hba1cReader(accessToken, healthDataStore, date).readHba1c().forEach {
                        Logger.debug("EPOCH-HBA1C", it.toString())
                        dataEntries.add(it)
                    }
                }
                BLOOD_GLUCOSE -> {
                    GlucoseReader(accessToken, healthDataStore, date).readEpochs().forEach {
                        Logger.debug("EPOCH-BLOOD_GLUCOSE", it.toString())
                        dataEntries.add(it)
                    }
                }
                else -> {
                    // As in the daily method, this logs once per day and leads to one empty
                    // callback per day.
                    Logger.debug("SHealthResolver", "The type $type does not have a matching EPOCH resolver.")
                }
            }
            // invoke callback for the [Date]
            completionCallback(dataEntries)
            // clear entries for next date
            dataEntries.clear()
        }
    }

    companion object {
        /**
         * Removes every entry that shares start, end and data type with an entry of a larger value.
         */
        fun removeDuplicates(epochValues: MutableList<DataEntry>): MutableList<DataEntry> {
            // The predicate holds for an entry when another entry with the same start, end and
            // data type has a strictly larger value, with a null value counted as 0. Example: values
            // 10 and 25 in the same slot make it true for 10 only. Two entries of 25 never satisfy
            // it against each other.
            epochValues.removeAll { entry ->
                epochValues.any {
                    // A null value counts as 0, so a null entry is removed beside a 5 in the same
                    // slot but stays beside a -3, where the -3 is removed instead.
                    entry.startDate == it.startDate &&
                        entry.endDate == it.endDate &&
                        entry.dataTypeCode == it.dataTypeCode &&
                        (entry.doubleValue ?: 0.0) < (it.doubleValue ?: 0.0)
                }
            }
            // The list is changed in place and returned as the same instance, so a caller
            // assigning the result keeps the reference it already shares.
            return epochValues
        }
    }
}
