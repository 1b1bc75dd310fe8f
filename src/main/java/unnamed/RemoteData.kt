package unnamed

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import com.renvaro.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Title of a notice that has none. */
@JvmField val defaultNotificationTitle = "Aviso"

/** The body of a 2xx answer to a GET (or a POST of [form]), else null. */
fun httpRequest(address: String, form: String? = null): String? = try {
    val conn = URL(address).openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000
    conn.readTimeout = 15_000
    if (form != null) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.outputStream.use { it.write(form.toByteArray()) }
    }
    try {
        if (conn.responseCode in 200..299) conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) } else null
    } finally {
        conn.disconnect()
    }
} catch (e: Exception) {
    AppLog.logger.warn("Falha em ${e.javaClass.simpleName}: ${e.message}")
    null
}

private fun query(vararg pairs: Pair<String, Any>) = pairs.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v.toString(), "UTF-8") }

/**
 * Fetches the config from [source] ({version, config, category, cdn, text, layout}), keeps it in
 * `tc_cache` and reloads the activity's configs, groups and CDN list.
 */
class ConfigUpdater(val activity: MainActivity, val notify: Boolean, val source: String, val continuation: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val stored = withContext(Dispatchers.IO) { httpRequest(source)?.let { storeConfig(activity, it) } ?: false }
        if (stored) {
            activity.reloadConfigs()
            AppLog.log("Configurações atualizadas")
        } else {
            AppLog.logger.warn("Falha ao atualizar as configurações")
        }
        if (notify) activity.showToast(if (stored) "Configurações atualizadas" else "Falha ao atualizar as configurações")
    }
}

/** Keeps a fetched config in `tc_cache`, the server list Base64-encoded; false when it is not one. */
fun storeConfig(context: Context, body: String): Boolean = try {
    val o = JSONObject(body)
    val config = o.getJSONArray("config").toString()
    context.getSharedPreferences("tc_cache", 0).edit(commit = true) {
        putBoolean("has", true)
        putString("config", Base64.encodeToString(config.toByteArray(), Base64.NO_WRAP))
        putString("category", (o.optJSONArray("category") ?: JSONArray()).toString())
        putString("cdn", (o.optJSONArray("cdn") ?: JSONArray()).toString())
        putString("text", (o.optJSONObject("text") ?: JSONObject()).toString())
        putString("layout", (o.optJSONArray("layout") ?: JSONArray()).toString())
        putInt("config_ver", o.optInt("version", -1))
    }
    true
} catch (e: Exception) {
    false
}

/** The user check: the answer of the user API for this user and device, or null. */
class RemoteArrayFetcher(val continuation: Any?, val activity: MainActivity, val user: String, val extra: String) :
    suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        if (Checks.apiBase.isBlank()) return null
        return httpRequest(Checks.apiBase + "/user?" + query("username" to user, "deviceId" to MainActivity.getDeviceId(activity), "extra" to extra))
    }
}

/** The notices for this device, or null when they can't be had. */
fun RemoteArrayFetcher(activity: MainActivity): JSONArray? {
    if (Checks.apiBase.isBlank()) return null
    val body = httpRequest(Checks.apiBase + "/notifications?" + query("deviceId" to MainActivity.getDeviceId(activity))) ?: return null
    return try { JSONArray(body) } catch (e: Exception) { null }
}

/** Tells the server that this device read notice [id]. */
fun markNotificationRead(activity: MainActivity, id: Int) {
    if (Checks.apiBase.isBlank()) return
    httpRequest(Checks.apiBase + "/notifications/read", query("id" to id, "deviceId" to MainActivity.getDeviceId(activity)))
}
