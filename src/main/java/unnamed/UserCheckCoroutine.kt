/*
 * Fetches user contents on the IO dispatcher through RemoteArrayFetcher, then reports the result
 * back to the page as one of two JavaScript events.
 */
package unnamed

import com.renvaro.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UserCheckCoroutine(
    val activity: MainActivity,
    val user: String,
    val extra: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val contents: String? = withContext(Dispatchers.IO, RemoteArrayFetcher(null, activity, user, extra))
        // A null result is reported as an error event with a fixed payload.
        if (contents == null) {
            activity.dispatchJsEvent("tcCheckUserErrorListener", "erro")
        } else {
            activity.dispatchJsEvent("tcCheckUserModelListener", contents)
        }
    }
}
