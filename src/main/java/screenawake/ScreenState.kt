package screenawake

/**
 * The messages [ScreenWakeLock] reads and answers.
 */
class ScreenState {

  /** The current screen state: whether the screen is kept on. */
  class ScreenStateResult {
    var keepScreenOn: Boolean? = null
  }

  /** A requested screen state. */
  class ScreenMessage(var keepScreenOn: Boolean? = null)
}
