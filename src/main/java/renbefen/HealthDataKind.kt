package renbefen

/**
 * Whether a type's records span a time range (SESSION) or stand at one point in time (DISCRETE).
 */
enum class HealthDataKind {
    SESSION,
    DISCRETE
}
