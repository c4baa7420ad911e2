/*
 * Exposes a coroutine Job as a ListenableFuture: values arrive only through setValue, while the
 * Job's completion listener relays cancellation or failure to the delegated SettableFuture.
 */
package app.concurrent

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

internal class JobFuture<R>(
  private val job: Job,
  private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by underlying {

  init {
    job.invokeOnCompletion(JobListener())
  }

  fun setValue(value: R) {
    underlying.set(value)
  }

  private inner class JobListener : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
      if (t == null) {
        // Normal completion requires setValue to have run first; otherwise this throws inside the
        // completion handler.
        require(underlying.isDone)
      } else {
        if (t is CancellationException) {
          underlying.cancel(true)
        } else {
          underlying.setException(t.cause ?: t)
        }
      }
    }
  }
}
