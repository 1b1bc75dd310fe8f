/*
 * Coroutine body for one connection attempt; it hands the chosen profile's name and data to
 * MainActivity.runConnectionFlow.
 */
package unnamed

import com.renvaro.app.MainActivity

/**
 * Suspends until runConnectionFlow returns.
 */
suspend fun connectJob(activity: MainActivity, profileName: String, profileData: String) {
    MainActivity.runConnectionFlow(activity, profileName, profileData)
}

/** The launched block of a connection: runs [connectJob]. */
class ConnectJob(val continuation: Any?, val activity: MainActivity, val profileName: String, val profileData: String) :
    suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = connectJob(activity, profileName, profileData)
}
