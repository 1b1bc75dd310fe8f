/*
 * Ties the main screen to code: ActivityBinding looks up activity_main's views once, with some
 * EditTexts under several field names, and ConfigDialog shows one tappable row per config of the
 * activity. PageInterface lets the WebView page trigger app operations. Each page call builds an
 * AppCommand or MenuActionTask from a fixed integer and runs it on the main thread while the
 * calling thread waits. It then returns the result as a string, so the page gets results
 * synchronously.
 */
package unnamed

import android.app.Dialog
import android.content.SharedPreferences
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.renvaro.app.MainActivity
import com.renvaro.app.u183.R
import java.util.concurrent.FutureTask
import org.json.JSONObject

/** The views of activity_main; a view may stand under two names. */
class ActivityBinding private constructor(a: MainActivity) {
    /**
     * requireViewById throws when the id is absent, so a layout lacking any of these views fails
     * at bind time rather than leaving a null field.
     */
    @JvmField val primaryInput: EditText = a.requireViewById<EditText>(R.id.user_input)
    /**
     * profileNameInput and inputField are the same object as primaryInput, not copies, so text
     * written through one name is seen through the others.
     */
    @JvmField val profileNameInput: EditText = primaryInput
    @JvmField val inputField: EditText = primaryInput
    @JvmField val secondaryInput: EditText = a.requireViewById<EditText>(R.id.pass_input)
    /**
     * Another name for the pass_input view held in secondaryInput.
     */
    @JvmField val profileDataInput: EditText = secondaryInput
    @JvmField val hostInput: EditText = a.requireViewById<EditText>(R.id.host_input)
    @JvmField val portInput: EditText = a.requireViewById<EditText>(R.id.port_input)
    @JvmField val uuidInput: EditText = a.requireViewById<EditText>(R.id.uuid_input)
    @JvmField val serverLabel: TextView = a.requireViewById<TextView>(R.id.server_label)
    @JvmField val statusText: TextView = a.requireViewById<TextView>(R.id.status_text)
    @JvmField val localIpText: TextView = a.requireViewById<TextView>(R.id.local_ip)
    @JvmField val startButton: Button = a.requireViewById<Button>(R.id.start_button)
    @JvmField val rxText: TextView = a.requireViewById<TextView>(R.id.rx_text)
    @JvmField val txText: TextView = a.requireViewById<TextView>(R.id.tx_text)
    @JvmField val timeText: TextView = a.requireViewById<TextView>(R.id.time_text)
    @JvmField val pingText: TextView = a.requireViewById<TextView>(R.id.ping_text)
    @JvmField val webView: WebView = a.requireViewById<WebView>(R.id.web_view)

    companion object {
        // The private constructor makes this the only way to build a binding. The views are
        // searched in the activity's current content, so it works only after activity_main has
        // been set as the content view.
        @JvmStatic fun bind(activity: MainActivity) = ActivityBinding(activity)
    }
}

/** Lists the configs, one row each; a row's click switches to it. */
class ConfigDialog(activity: MainActivity) : Dialog(activity) {
    init {
        setTitle(MainActivity.getLocalizedText(activity, "LBL_CONFIG_TITLE", "Configuração"))
        // Every row's listener receives this same one-slot array, so they share one mutable
        // reference to the dialog.
        val dialogRef = arrayOf<ConfigDialog?>(this)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Rows follow the order of activity.configs; with no configs the dialog shows an empty
        // list.
        for (config in activity.configs) {
            list.addView(TextView(activity).apply {
                text = config.name
                textSize = 18f
                setPadding(48, 32, 48, 32)
                setOnClickListener(ConfigSwitchListener(activity, config, dialogRef))
            })
        }
        // ScrollView takes a single child, so the rows sit in one vertical LinearLayout that
        // scrolls when the configs outgrow the screen.
        setContentView(ScrollView(activity).apply { addView(list) })
    }
}

/**
 * The page's interface ("tc"): each method runs one AppCommand kind or MenuActionTask action on the
 * UI thread and returns its result as text.
 */
class PageInterface(private val activity: MainActivity) {
    /**
     * Page calls arrive on a WebView worker thread, so the task is posted to the UI thread and
     * get() blocks until it ends. When already on the main thread it runs directly, since posting
     * and then waiting there would never return. An exception in the task surfaces from get() as
     * an ExecutionException.
     */
    private fun run(task: () -> Any?): String {
        val result = if (Looper.myLooper() == Looper.getMainLooper()) task()
        else FutureTask { task() }.also { activity.runOnUiThread(it) }.get()
        // Null and Unit give an empty string, and preferences become a JSON object of every stored
        // entry, for example {"user":"a"}. Anything else uses toString.
        return when (result) {
            null, Unit -> ""
            is SharedPreferences -> JSONObject(result.all).toString()
            else -> result.toString()
        }
    }

    /**
     * The integer alone selects which operation the task performs, so renumbering a method below
     * changes what the page triggers.
     */
    private fun command(kind: Int) = run(AppCommand(activity, kind))
    private fun menu(action: Int) = run(MenuActionTask(activity, action))

    @JavascriptInterface fun clearAppData() = command(0)
    @JavascriptInterface fun exitApp() = command(1)
    @JavascriptInterface fun getPrefs() = command(2)
    @JavascriptInterface fun getLayout() = command(3)
    @JavascriptInterface fun getSelectedServer() = command(4)
    @JavascriptInterface fun getConfigVersion() = command(5)
    @JavascriptInterface fun getCdnCount() = command(6)
    @JavascriptInterface fun showServers() = command(7)
    @JavascriptInterface fun getState() = command(8)
    @JavascriptInterface fun startConnection() = command(9)
    @JavascriptInterface fun stopConnection() = command(10)
    @JavascriptInterface fun checkUser() = command(11)
    @JavascriptInterface fun getDeviceId() = command(12)
    @JavascriptInterface fun getLocalIp() = command(13)
    @JavascriptInterface fun getNetworkType() = command(14)
    @JavascriptInterface fun getRxBytes() = command(15)
    @JavascriptInterface fun getTxBytes() = command(16)
    @JavascriptInterface fun getNetworkName() = command(17)
    @JavascriptInterface fun getPing() = command(18)
    @JavascriptInterface fun notifyNewLog() = command(19)
    @JavascriptInterface fun showLogger() = command(20)
    @JavascriptInterface fun getUser() = command(21)
    @JavascriptInterface fun showMenu() = command(22)
    @JavascriptInterface fun showClearAppDialog() = command(23)
    @JavascriptInterface fun updateConfig() = command(24)
    @JavascriptInterface fun getStatusBarHeight() = command(25)
    @JavascriptInterface fun getNavigationBarHeight() = command(26)
    @JavascriptInterface fun closeApp() = command(27)
    @JavascriptInterface fun requestBatteryExemption() = command(28)
    @JavascriptInterface fun openVpnSettings() = command(29)

    /**
     * Actions 0 to 22 go to MenuActionTask, one per method in this order.
     */
    @JavascriptInterface fun openConnectionSettings() = menu(0)
    @JavascriptInterface fun openRoamingSettings() = menu(1)
    @JavascriptInterface fun openRadioInfo() = menu(2)
    @JavascriptInterface fun openAppSettings() = menu(3)
    @JavascriptInterface fun startHotSpot() = menu(4)
    @JavascriptInterface fun stopHotSpot() = menu(5)
    @JavascriptInterface fun isFeatureEnabled() = menu(6)
    @JavascriptInterface fun getPass() = menu(7)
    @JavascriptInterface fun enableFeature() = menu(8)
    @JavascriptInterface fun disableFeature() = menu(9)
    @JavascriptInterface fun isAvailable() = menu(10)
    @JavascriptInterface fun getInputText() = menu(11)
    @JavascriptInterface fun getCurrentState() = menu(12)
    @JavascriptInterface fun getConfigs() = menu(13)
    @JavascriptInterface fun toggleHotSpot() = menu(14)
    @JavascriptInterface fun switchHotSpot() = menu(15)
    @JavascriptInterface fun toggleFeature() = menu(16)
    @JavascriptInterface fun switchFeature() = menu(17)
    @JavascriptInterface fun openWirelessSettings() = menu(18)
    @JavascriptInterface fun openDataRoamingSettings() = menu(19)
    @JavascriptInterface fun openNetworkSettings() = menu(20)
    @JavascriptInterface fun openSystemSettings() = menu(21)
    @JavascriptInterface fun openDefaultApps() = menu(22)
}
