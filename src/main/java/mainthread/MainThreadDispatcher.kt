/*
 * Declares a sealed base for main-thread coroutine dispatchers that also schedule delays.
 */
package mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
sealed class MainThreadDispatcher : MainCoroutineDispatcher(), Delay
