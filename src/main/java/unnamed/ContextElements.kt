package unnamed

import java.io.Serializable
import java.util.concurrent.CancellationException

/** A set of context elements, each under its own key, like Kotlin's CoroutineContext. */
interface n7 {
    /** The element under [key], or null. */
    fun d(key: m7): l7?

    /** This context without the element under [key]. */
    fun r(key: m7): n7

    /** Folds [operation] over the elements from the left, starting with [initial]. */
    fun t(initial: Any?, operation: Wb): Any?

    /** This context plus the elements of [context], which win on equal keys. */
    fun x(context: n7): n7 = if (context === P9.b) this else context.t(this, N5.e) as n7
}

/** The key of a context element. */
interface m7

/** A context of one element, found by its [key]. */
interface l7 : n7 {
    val key: m7

    /** Whether the element is live; only a cancelled job is not. */
    fun a(): Boolean = true

    override fun d(key: m7): l7? = if (this.key == key) this else null

    override fun r(key: m7): n7 = if (this.key == key) P9.b else this

    override fun t(initial: Any?, operation: Wb): Any? = operation.d(initial, this)
}

/** One step of a fold over a context: the accumulator and the next element give the new one. */
fun interface Wb {
    fun d(acc: Any?, element: l7): Any?
}

/** The folds O5 uses: [d] joins the elements' texts with ", "; [e] adds an element to a context. */
class N5 private constructor(private val kind: Int) : Wb {
    override fun d(acc: Any?, element: l7): Any? {
        if (kind == 0) {
            val text = acc as String
            return if (text.isEmpty()) element.toString() else "$text, $element"
        }
        // The element replaces any element of the accumulated context under the same key.
        val rest = (acc as n7).r(element.key)
        return if (rest === P9.b) element else O5(rest, element)
    }

    companion object {
        @JvmField val d: Wb = N5(0)
        @JvmField val e: Wb = N5(1)
    }
}

/** The empty context; [b] is its one instance. */
class P9 private constructor() : n7, Serializable {
    override fun d(key: m7): l7? = null

    override fun r(key: m7): n7 = this

    override fun t(initial: Any?, operation: Wb): Any? = initial

    override fun x(context: n7): n7 = context

    override fun hashCode(): Int = 0

    override fun toString(): String = "EmptyCoroutineContext"

    private fun readResolve(): Any = b

    companion object {
        @JvmField val b: n7 = P9()
    }
}

/** The keys of the known context elements: [m] is the job's. */
object m9 {
    @JvmField val m: m7 = object : m7 {
        override fun toString(): String = "Job"
    }
}

/** A job in a context (key m9.m): active until cancelled. */
class ke : l7 {
    @Volatile private var cause: CancellationException? = null

    override val key: m7 get() = m9.m

    override fun a(): Boolean = cause == null

    /** Cancels the job; a second cancel keeps the first cause. */
    fun cancel(cause: CancellationException) {
        if (this.cause == null) this.cause = cause
    }

    /** The cause the job was cancelled with; an active job has none. */
    fun q(): CancellationException = cause ?: throw IllegalStateException("Job is still active: $this")
}
