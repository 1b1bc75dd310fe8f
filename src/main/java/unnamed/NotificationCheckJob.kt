/*
 * Fetches a JSON array of notifications off the main thread and shows, in a dialog, the first
 * entry whose id exceeds the stored last_seen_id and whose message is non-blank. It then records
 * that id and reports it as read in the background. Entries are walked in array order, so at most
 * one dialog appears per call.
 */
package unnamed

import androidx.core.content.edit
import com.renvaro.app.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun checkNotifications(activity: MainActivity) {
  val json: JSONArray? = withContext(Dispatchers.IO) { RemoteArrayFetcher(activity) }
  if (json == null) return
  val prefs = activity.getSharedPreferences("tc_notif", 0)
  val lastId = prefs.getInt("last_seen_id", 0)
  for (i in 0 until json.length()) {
    val item = json.optJSONObject(i)
    if (item == null) continue
    val id = item.optInt("id", 0)
    // Example: with 5 last seen and ids 3, 7, 9, id 7 is shown and stored, and 9 waits for the
    // next call. A missing id reads as 0 and is always skipped.
    if (id <= lastId) continue
    val title = item.optString("title").takeIf { it.isNotBlank() } ?: defaultNotificationTitle
    // Only the first unseen entry is handled; a blank message ends the check
    val message = item.optString("message").takeIf { it.isNotBlank() } ?: return
    
    // Mark as seen so it is not shown again
    prefs.edit { putInt("last_seen_id", id) }
    
    activity.showAlertDialog(
        title,
        message,
        MainActivity.getLocalizedText(activity, "LBL_OK", "OK"),
        true,
        PortConfig.dialogCallback
    )
    LifecycleScopes.scopeOf(activity).launch(Dispatchers.IO) {
      markNotificationRead(activity, id)
    }
    return
  }
}
