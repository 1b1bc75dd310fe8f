package unnamed

import com.renvaro.app.MainActivity

/**
 * The connection work is done by MainActivity.runConnectionFlow.
 */
suspend fun connectJob(activity: MainActivity, profileName: String, profileData: String) {
    MainActivity.runConnectionFlow(activity, profileName, profileData)
}
