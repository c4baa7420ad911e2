package mainthread

import c9.c2_2
import c9.u0_2

/**
 * Sealed, so the set of subclasses is closed and fixed at compile time.
 */
sealed class MainThreadDispatcher : c2_2(), u0_2
