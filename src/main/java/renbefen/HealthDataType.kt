/*
 * Lists the health data types with the package-name string identifying each, and maps such a
 * string back to its constant. Each constant is built with a HealthDataKind of SESSION or
 * DISCRETE.
 */
package renbefen

/**
 * packageName is the public identifier. HealthDataSync builds its timestamp keys from it and
 * fromString matches against it, so changing one alters stored keys and lookups.
 */
enum class HealthDataType(val packageName: String, kind: HealthDataKind) {
    SLEEP("com.samsung.health.sleep", HealthDataKind.SESSION),
    SLEEP_STAGE("com.samsung.health.sleep_stage", HealthDataKind.SESSION),
    STEP_COUNT("com.samsung.health.step_count", HealthDataKind.SESSION),
    /**
     * Its identifier's second segment differs from the other constants', so lookups must use the
     * exact string.
     */
    STEP_DAILY_TREND("com.samsung.shealth.step_daily_trend", HealthDataKind.SESSION),
    HEART_RATE("com.samsung.health.heart_rate", HealthDataKind.SESSION),
    WEIGHT("com.samsung.health.weight", HealthDataKind.DISCRETE),
    HEIGHT("com.samsung.health.height", HealthDataKind.DISCRETE),
    FLOORS_CLIMBED("com.samsung.health.floors_climbed", HealthDataKind.SESSION),
    WAIST_CIRCUMFERENCE("com.samsung.health.waist_circum", HealthDataKind.DISCRETE),
    TOTAL_PROTEIN("com.samsung.health.total_protein", HealthDataKind.DISCRETE),
    BODY_MUSCLE("com.samsung.health.body_muscle", HealthDataKind.DISCRETE),
    BODY_FAT("com.samsung.health.body_fat", HealthDataKind.DISCRETE),
    FOOD_INTAKE("com.samsung.health.food_intake", HealthDataKind.DISCRETE),
    FOOD_INFO("com.samsung.health.food_info", HealthDataKind.DISCRETE),
    EXERCISE("com.samsung.health.exercise", HealthDataKind.SESSION),
    OXYGEN_SATURATION("com.samsung.health.oxygen_saturation", HealthDataKind.SESSION),
    ELECTROCARDIOGRAM("com.samsung.health.electrocardiogram", HealthDataKind.SESSION),
    BODY_TEMPERATURE("com.samsung.health.body_temperature", HealthDataKind.DISCRETE),
    BLOOD_PRESSURE("com.samsung.health.blood_pressure", HealthDataKind.DISCRETE),
    HBA1C("com.samsung.health.hba1c", HealthDataKind.DISCRETE),
    BLOOD_GLUCOSE("com.samsung.health.blood_glucose", HealthDataKind.DISCRETE),
    WATER_INTAKE("com.samsung.health.water_intake", HealthDataKind.DISCRETE),
    ;

    companion object {
        /**
         * Matches the whole string exactly and case-sensitively against each constant's
         * packageName, returning null for anything else. All 22 constants are covered and their
         * identifiers are distinct, so the order of branches does not change the result. A new
         * constant needs its own branch here, or fromString returns null for it.
         */
        fun fromString(string: String): HealthDataType? {
            return when (string) {
                SLEEP_STAGE.packageName -> SLEEP_STAGE
                STEP_COUNT.packageName -> STEP_COUNT
                STEP_DAILY_TREND.packageName -> STEP_DAILY_TREND
                HEART_RATE.packageName -> HEART_RATE
                WEIGHT.packageName -> WEIGHT
                HEIGHT.packageName -> HEIGHT
                FLOORS_CLIMBED.packageName -> FLOORS_CLIMBED
                SLEEP.packageName -> SLEEP
                WAIST_CIRCUMFERENCE.packageName -> WAIST_CIRCUMFERENCE
                TOTAL_PROTEIN.packageName -> TOTAL_PROTEIN
                BODY_MUSCLE.packageName -> BODY_MUSCLE
                BODY_FAT.packageName -> BODY_FAT
                FOOD_INTAKE.packageName -> FOOD_INTAKE
                FOOD_INFO.packageName -> FOOD_INFO
                EXERCISE.packageName -> EXERCISE
                OXYGEN_SATURATION.packageName -> OXYGEN_SATURATION
                ELECTROCARDIOGRAM.packageName -> ELECTROCARDIOGRAM
                BODY_TEMPERATURE.packageName -> BODY_TEMPERATURE
                BLOOD_PRESSURE.packageName -> BLOOD_PRESSURE
                HBA1C.packageName -> HBA1C
                BLOOD_GLUCOSE.packageName -> BLOOD_GLUCOSE
                // For example, com.samsung.health.water_intake gives WATER_INTAKE, while
                // com.samsung.health.Water_intake gives null.
                WATER_INTAKE.packageName -> WATER_INTAKE
                else -> null
            }
        }
    }
}
