package unnamed

import android.content.Context
import org.json.JSONObject

/** LBL_ texts from the cached config's `text` object, else the given default. */
object Strings {
    @JvmField @Volatile var context: Context? = null

    @JvmStatic
    fun text(key: String, default: String): String {
        val cached = context?.getSharedPreferences("tc_cache", 0)?.getString("text", null) ?: return default
        return try {
            JSONObject(cached).optString(key).ifEmpty { default }
        } catch (e: Exception) {
            default
        }
    }

    @JvmStatic fun getString(key: String, default: String): String = text(key, default)
}
