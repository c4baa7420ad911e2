/*
 * Attaches one throwable to another as suppressed, using the standard Throwable mechanism.
 */
package app.suppress

import app.errors.SuppressedExceptions

class ThrowableSuppressor:SuppressedExceptions() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
