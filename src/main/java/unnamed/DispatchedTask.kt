package unnamed

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import java.util.concurrent.CancellationException

@OptIn(InternalCoroutinesApi::class)
abstract class DispatchedTask<T>(
    @JvmField public var resumeMode: Int
) : Task(0L, TaskContext.NON_BLOCKING) {

    public abstract fun getDelegate(): TaskContinuation<T>

    public abstract fun takeState(): Any?

    @Suppress("UNCHECKED_CAST")
    public open fun getSuccessfulResult(state: Any?): T {
        return state as T
    }

    public abstract fun cancelCompletedResult(state: Any?, cause: CancellationException)

    public open fun getExceptionalResult(state: Any?): Throwable? = (state as? CompletedExceptionally)?.cause

    final override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            @Suppress("UNCHECKED_CAST")
            val delegate = getDelegate() as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val context = continuation.context
            val oldValue = DispatchHelpers.updateThreadContext(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== DispatchHelpers.NO_THREAD_ELEMENTS) DispatchHelpers.updateUndispatchedCompletion(continuation, context, oldValue) else null
            try {
                val state = takeState()
                val exception = getExceptionalResult(state)
                // Cancellation is checked only when the state carries no exception and the resume
                // mode is a cancellable one, so an exceptional result is delivered as it is.
                val job = if (exception == null && DispatchHelpers.isCancellableMode(resumeMode)) continuation.context[Job] else null
                // An inactive job wins over a normal result: the cause goes to cancelCompletedResult
                // first, then the continuation resumes with that failure.
                val result = if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelCompletedResult(state, cause)
                    DispatchHelpers.createFailure(cause)
                } else {
                    if (exception != null) DispatchHelpers.createFailure(exception)
                    else getSuccessfulResult(state)
                }
                continuation.resumeWith(result)
            } finally {
                // the thread context is restored unless the undispatched completion keeps it
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    DispatchHelpers.restoreThreadContext(context, oldValue)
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
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
            cause!!)
        handleCoroutineException(getDelegate().context, reason)
    }
}
