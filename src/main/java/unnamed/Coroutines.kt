package unnamed

import com.renvaro.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** A launched job that Java can hold and cancel. */
class CoroutineJob(job: Job) : Job by job

object CoroutineBuilders {
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, mask: Int): CoroutineJob =
        CoroutineJob(scope.launch(context ?: EmptyCoroutineContext, block = block))

    /** The device's local IPv4 address, "127.0.0.1" when there is none. */
    @JvmStatic fun getLocalIp(): String = MainActivity.getLocalIpAddress() ?: "127.0.0.1"

    @JvmStatic fun identityHex(value: Any): String = Integer.toHexString(System.identityHashCode(value))
}

object CoroutineUtils {
    @JvmStatic fun cancel(job: CoroutineJob) = job.cancel(null)

    @JvmStatic fun logError(t: Throwable) = AppLog.logger.warn("${t.javaClass.simpleName}: ${t.message}")

    /** A failed Result holding the throwable, as runCatching gives. */
    @JvmStatic fun wrapFailure(t: Throwable): Any = Result.failure<Unit>(t)
}

/** The scope of an activity: the one MainActivity holds. */
object LifecycleScopes {
    @JvmStatic fun scopeOf(activity: MainActivity): CoroutineScope = activity.scope
}
