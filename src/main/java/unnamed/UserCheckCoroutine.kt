package unnamed

import com.renvaro.app.MainActivity

class UserCheckCoroutine(
    val activity: MainActivity,
    val user: String,
    val extra: String
) : suspend (u7) -> Unit {

    override suspend fun invoke(scope: u7) {
        val contents: String? = K7.i0(J8.b, RemoteArrayFetcher(null, activity, user, extra)) as String?
        if (contents == null) {
            activity.dispatchJsEvent("tcCheckUserErrorListener", "erro")
        } else {
            activity.dispatchJsEvent("tcCheckUserModelListener", contents)
        }
    }
}
