package app.concurrent

import androidx.work.impl.utils.futures.SettableFuture
import c9.s1_2
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException

internal class JobFuture<R>(
  private val job: s1_2,
  private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by underlying {

  init {
    job.m(JobListener())
  }

  fun setValue(value: R) {
    underlying.set(value)
  }

  private inner class JobListener : (Throwable?) -> Unit {
    override fun invoke(t: Throwable?) {
      if (t == null) {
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
