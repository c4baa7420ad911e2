package screenawake

/**
 * Thrown when [ScreenWakeLock] is used before an activity was set.
 */
class ActivityMissingException : Exception("ScreenWakeLock needs an activity; call setActivity first.")
