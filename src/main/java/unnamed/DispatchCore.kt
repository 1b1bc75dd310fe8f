package unnamed

import kotlin.coroutines.CoroutineContext

/** A task with its submission time and the context it runs in. */
abstract class Task(@JvmField var submissionTime: Long, @JvmField var taskContext: TaskContext) : Runnable

/** A task's context: whether the task may block its thread. */
class TaskContext(@JvmField val blocking: Boolean) {
    companion object {
        /** The context of tasks that do not block. */
        @JvmField val NON_BLOCKING = TaskContext(false)
    }
}

/** A continuation: its [context], and [resumeWith] a value or a [DispatchHelpers.createFailure] failure. */
interface TaskContinuation<T> {
    val context: CoroutineContext

    fun resumeWith(result: Any?)
}

/** A state completed with the exception [cause]. */
open class CompletedExceptionally(@JvmField val cause: Throwable) {
    override fun toString(): String = "CompletedExceptionally[$cause]"
}

/** The [continuation] a DispatchedTask resumes; [countOrElement] counts its context's elements for updateThreadContext. */
class DispatchedContinuation<T>(@JvmField val continuation: TaskContinuation<T>) : TaskContinuation<T> {
    @JvmField val countOrElement: Any? = continuation.context.fold(0) { count, _ -> count + 1 }

    override val context: CoroutineContext get() = continuation.context

    override fun resumeWith(result: Any?) = continuation.resumeWith(result)
}

/** A continuation run undispatched, which restores the thread state itself when it ends. */
interface UndispatchedCoroutine {
    /** Keeps [oldValue] to give back to [context] later. */
    fun saveThreadContext(context: CoroutineContext, oldValue: Any?)

    /** Drops the kept state; true when the caller should restore the thread state now. */
    fun clearThreadContext(): Boolean
}

/** The thread state of a running task and the results DispatchedTask resumes with. */
object DispatchHelpers {
    /** What updateThreadContext gives when it left the thread as it was. */
    @JvmField val NO_THREAD_ELEMENTS: Any = object {
        override fun toString(): String = "NO_THREAD_ELEMENTS"
    }

    /**
     * Names the thread after the context while a task runs and gives the old name; a context with
     * no elements (count 0) leaves the thread alone and gives [NO_THREAD_ELEMENTS].
     */
    @JvmStatic
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        if (countOrElement == 0) return NO_THREAD_ELEMENTS
        val thread = Thread.currentThread()
        val oldName = thread.name
        thread.name = "$oldName @$context"
        return oldName
    }

    /** Gives the thread back the name updateThreadContext returned. */
    @JvmStatic
    fun restoreThreadContext(context: CoroutineContext, oldValue: Any?) {
        if (oldValue is String) Thread.currentThread().name = oldValue
    }

    /** Whether the resume mode is a cancellable one (1, or 2 when reusable). */
    @JvmStatic
    fun isCancellableMode(mode: Int): Boolean = mode == 1 || mode == 2

    /** A failed result to resume a continuation with. */
    @JvmStatic
    fun createFailure(exception: Throwable): Any = CompletedExceptionally(exception)

    /** The continuation as an [UndispatchedCoroutine] that took over [oldValue], or null when the caller restores it. */
    @JvmStatic
    fun updateUndispatchedCompletion(continuation: TaskContinuation<*>, context: CoroutineContext, oldValue: Any?): UndispatchedCoroutine? =
        (continuation as? UndispatchedCoroutine)?.also { it.saveThreadContext(context, oldValue) }
}

/** A failure of the coroutine machinery itself. */
class CoroutinesInternalError(message: String, cause: Throwable) : Error(message, cause)
