package unnamed

import android.graphics.Typeface

/** A task with its submission time [b] and the context [c] it runs in. */
abstract class qn(@JvmField var b: Long, @JvmField var c: vn) : Runnable

/** A task's context: whether the task may block its thread. */
class vn(@JvmField val blocking: Boolean) {
    companion object {
        /** The context of tasks that do not block. */
        @JvmField val g = vn(false)
    }
}

/** A continuation: [e] gives its context and [f] resumes it with a value or an e4.g failure. */
interface a7<T> {
    fun e(): n7

    fun f(result: Any?)
}

/** A state completed with the exception [a]. */
open class S5(@JvmField val a: Throwable) {
    override fun toString(): String = "CompletedExceptionally[$a]"
}

/** The continuation [f] a DispatchedTask resumes; [h] counts its context's elements for e4.a0. */
class DispatchedContinuation<T>(@JvmField val f: a7<T>) : a7<T> {
    @JvmField val h: Any? = f.e().t(0) { count, _ -> count as Int + 1 }

    override fun e(): n7 = f.e()

    override fun f(result: Any?) = this.f.f(result)
}

/** The thread state of a running task and the results DispatchedTask resumes with. */
object e4 {
    /** What a0 gives when it left the thread as it was. */
    @JvmField val v: Any = object {
        override fun toString(): String = "NO_THREAD_ELEMENTS"
    }

    /**
     * Names the thread after the context while a task runs and gives the old name; a context with
     * no elements (count 0) leaves the thread alone and gives [v].
     */
    @JvmStatic
    fun a0(context: n7, countOrElement: Any?): Any? {
        if (countOrElement == 0) return v
        val thread = Thread.currentThread()
        val oldName = thread.name
        thread.name = "$oldName @$context"
        return oldName
    }

    /** Gives the thread back the name a0 returned. */
    @JvmStatic
    fun N(context: n7, oldValue: Any?) {
        if (oldValue is String) Thread.currentThread().name = oldValue
    }

    /** Whether the resume mode is a cancellable one (1, or 2 when reusable). */
    @JvmStatic
    fun u(mode: Int): Boolean = mode == 1 || mode == 2

    /** A failed result to resume a continuation with. */
    @JvmStatic
    fun g(exception: Throwable): Any = S5(exception)
}

/** A failure of the coroutine machinery itself. */
class y7(message: String, cause: Throwable) : Error(message, cause)

/** A font callback that gets the loaded typeface in [A]; [r] reports fatal coroutine failures. */
abstract class Si {
    abstract fun A(typeface: Typeface)

    companion object {
        /** Hands [exception], raised in [context], to the current thread's uncaught-exception handler. */
        @JvmStatic
        fun r(context: n7, exception: Throwable) {
            val thread = Thread.currentThread()
            exception.addSuppressed(IllegalStateException("in context $context"))
            thread.uncaughtExceptionHandler?.uncaughtException(thread, exception)
        }
    }
}
