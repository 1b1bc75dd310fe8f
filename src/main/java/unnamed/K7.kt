package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

object K7 {
    @JvmStatic
    suspend fun i0(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?): Any? =
        withContext(context, block)

    /** A continuation run undispatched, which restores the thread state itself when it ends. */
    interface Frame {
        /** Keeps [oldValue] to give back to [context] later. */
        fun save(context: n7, oldValue: Any?)

        /** Drops the kept state; true when the caller should restore the thread state now. */
        fun M(): Boolean
    }

    /** The continuation as a [Frame] that took over [oldValue], or null when the caller restores it. */
    @JvmStatic
    fun h0(continuation: a7<*>, context: n7, oldValue: Any?): Frame? =
        (continuation as? Frame)?.also { it.save(context, oldValue) }
}
