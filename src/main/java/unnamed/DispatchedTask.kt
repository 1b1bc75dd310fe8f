package unnamed

import java.util.concurrent.CancellationException

abstract class DispatchedTask<T>(
    @JvmField public var d: Int
) : qn(0L, vn.g) {

    public abstract fun b(): a7<T>

    public abstract fun i(): Any?

    @Suppress("UNCHECKED_CAST")
    public open fun g(state: Any?): T {
        return state as T
    }

    public abstract fun a(state: Any?, cause: CancellationException)

    public open fun d(state: Any?): Throwable? = (state as? S5)?.a

    final override fun run() {
        val taskContext = c
        var fatalException: Throwable? = null
        try {
            @Suppress("UNCHECKED_CAST")
            val delegate = b() as DispatchedContinuation<T>
            val continuation = delegate.f
            val countOrElement = delegate.h
            val context = continuation.e()
            val oldValue = e4.a0(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== e4.v) K7.h0(continuation, context, oldValue) else null
            try {
                val state = i()
                val exception = d(state)
                // Cancellation is checked only when the state carries no exception and e4.u
                // accepts mode d, so an exceptional result is delivered as it is.
                val job = if (exception == null && e4.u(d)) continuation.e().d(m9.m) else null
                // An inactive job wins over a normal result: the cause goes to a(state, cause)
                // first, then the continuation resumes with that failure.
                val result = if (job != null && !job.a()) {
                    val cause = (job as ke).q()
                    a(state, cause)
                    e4.g(cause)
                } else {
                    if (exception != null) e4.g(exception)
                    else g(state)
                }
                continuation.f(result)
            } finally {
                // the thread context is restored unless the undispatched completion keeps it
                if (undispatchedCompletion == null || undispatchedCompletion.M()) {
                    e4.N(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            // Failures are captured, not rethrown, so they can be reported together with any
            // failure from the finally block.
            fatalException = e
        } finally {
            // the task context needs no cleanup beyond this null check
            val result = runCatching { taskContext.javaClass }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    public fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        // With two failures, the second is attached as suppressed so the first stays the reported
        // cause; cause!! cannot throw because at least one is non-null.
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = y7("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!)
        Si.r(b().e(), reason)
    }
}
