package screenawake

import android.app.Activity
import android.view.WindowManager

/**
 * Utility class to control the screen awake state. Use [setActivity] to link a specific activity
 * and then call [applyScreenState] to either keep the screen on or allow it to turn off again.
 */
class ScreenWakeLock {

  private var activity: Activity? = null

  /**
   * Dereferences activity without a check, so callers must confirm activity is non-null before
   * reading this.
   */
  private val isKeepScreenOn: Boolean
    get() = activity!!.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

  fun getScreenState(): ScreenState.ScreenStateResult {
    if (activity == null) throw ActivityMissingException()
    return ScreenState.ScreenStateResult().apply {
      keepScreenOn = isKeepScreenOn
    }
  }

  fun setActivity(activity: Activity?) {
    this.activity = activity
  }

  fun applyScreenState(screenMessage: ScreenState.ScreenMessage) {
    // The flag is only added or cleared when the requested state differs from the current one, so
    // repeating a message leaves the window untouched. keepScreenOn must be non-null.
    val currentActivity = activity ?: throw ActivityMissingException()
    val isScreenKeptOn = isKeepScreenOn
    val shouldKeepScreenOn = screenMessage.keepScreenOn!!
    if (shouldKeepScreenOn) {
      if (!isScreenKeptOn) {
        currentActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }
    } else if (isScreenKeptOn) {
      currentActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }
}
