/*
 * Runs the main screen, which pairs native inputs and buttons with a WebView page loaded from
 * assets; the page reaches the activity through the JavaScript object "tc". onCreate restores the
 * saved user and password, loads the cached configs and shows the disconnected state. The start
 * button, a tile intent or a granted VPN consent all lead to startConnection, which saves the
 * credentials and launches a ConnectJob on scope. stopConnection cancels that job, stops the VPN
 * and engine, and clears the connecting, vpnConnected and busy flags that the button and tile
 * toggle read. The companion object holds helpers that other classes call with the activity, such
 * as runConnectionFlow, which unlocks the controls when no config connected.
 */
package com.renvaro.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.text.format.Formatter
import android.widget.Toast
import com.renvaro.app.hotspot.HotSpotService
import com.renvaro.app.u183.R
import com.renvaro.app.vpn.RenvaRoVpnService
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ActivityBinding
import unnamed.AppCommand
import unnamed.AppLog
import unnamed.Checks
import unnamed.ConfigDialog
import unnamed.ConnectJob
import unnamed.CoreHelpers
import unnamed.CoroutineConstants
import unnamed.CoroutineBuilders
import unnamed.CoroutineJob
import unnamed.CoroutineUtils
import unnamed.MenuActionTask
import unnamed.MenuGroup
import unnamed.PageInterface
import unnamed.ProxyTask
import unnamed.ServerConfig
import unnamed.Strings
import unnamed.StringUtils
import unnamed.UserCheckCoroutine
import unnamed.checkNotifications
import unnamed.connectConfigs
import unnamed.trafficStatsJob

/** A tela principal: controles nativos, a página num WebView e o estado da conexão. */
class MainActivity : Activity() {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Children start
     * on the main thread, and onDestroy cancels them all.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var binding: ActivityBinding
    @JvmField var webView: android.webkit.WebView? = null
    @JvmField var notificationRequested = false
    @JvmField var vpnPrepared = false
    /**
     * These flags are volatile so that writes from worker threads are seen on the main thread. The
     * button and tile read connecting and vpnConnected to choose between start and stop.
     */
    @JvmField @Volatile var vpnConnected = false
    @JvmField @Volatile var connecting = false
    @JvmField @Volatile var busy = false
    /**
     * reloadConfigs picks this from the saved config_id or from the previous selection's id.
     */
    @JvmField @Volatile var selectedConfig: ServerConfig? = null
    var configs: List<ServerConfig> = emptyList()
    @JvmField var groups: List<MenuGroup> = emptyList()
    @JvmField var cdnList: List<String> = emptyList()
    /**
     * startTrafficMonitoring sets these three fields to the device-wide byte totals and the clock
     * at that moment.
     */
    @JvmField var rxBytesBase = 0L
    @JvmField var txBytesBase = 0L
    @JvmField var trafficTimeMillis = 0L
    @JvmField @Volatile var pingResult: Long? = null
    /**
     * This is the current connection attempt, or null when there is none. startConnection sets it,
     * and stopConnection cancels it and clears it.
     */
    @JvmField var connectJob: CoroutineJob? = null
    /** Usuário e senha da conexão em curso, lidos pelas etapas SSH. */
    @JvmField @Volatile var user = ""
    @JvmField @Volatile var password = ""
    /**
     * The previous job is cancelled before a new one is launched, so at most one monitor runs from
     * this activity.
     */
    private var trafficJob: Job? = null
    /** Avisa a página de cada nova entrada do log. */
    private val logListener = Runnable { runOnUiThread { AppCommand(this, 19).invoke() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The binding is built only after setContentView, because it looks up views in the
        // inflated layout.
        binding = ActivityBinding.bind(this)
        webView = binding.webView.apply {
            settings.javaScriptEnabled = true
            addJavascriptInterface(PageInterface(this@MainActivity), "tc")
            loadUrl("file:///android_asset/index.html")
        }
        // AppLog holds a single listener, so this replaces any earlier one. onDestroy clears it
        // only if it still holds this instance.
        AppLog.listener = logListener
        binding.primaryInput.setText(getSavedPref("user"))
        binding.secondaryInput.setText(getSavedPref("pass"))
        binding.startButton.setOnClickListener { if (connecting) stopConnection() else startConnection() }
        binding.serverLabel.setOnClickListener { showConfigPicker() }
        reloadConfigs()
        setStatusText(getLocalizedText(this, "LBL_STATE_DISCONNECTED", "Desconectado"), "", false)
        updateStartButtonText()
        updateLocalIpLabel()
        // The launching intent is handled too, so a tile toggle that opened the activity still
        // starts or stops the connection.
        handleIntent(intent)
        // The check runs in scope, so it is cancelled when the activity is destroyed.
        scope.launch { checkNotifications(this@MainActivity) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused activity receives later tile toggles here.
        handleIntent(intent)
    }

    /** O toggle do bloco inicia ou para a conexão. */
    private fun handleIntent(intent: Intent?) {
        // Other actions are ignored. While an attempt is running or connected, the toggle stops;
        // otherwise it starts.
        if (intent?.action == "com.renvaro.app.action.TILE_TOGGLE") {
            if (connecting || vpnConnected) stopConnection() else startConnection()
        }
    }

    override fun onDestroy() {
        // The identity check leaves alone a listener that a newer activity instance has already
        // installed.
        if (AppLog.listener === logListener) AppLog.listener = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN consent result is handled here; other request codes are ignored.
        if (requestCode != configRequestCode) return
        if (resultCode == RESULT_OK) {
            // Marking the VPN as prepared makes the retried startConnection skip
            // VpnService.prepare and go straight to launching.
            vpnPrepared = true
            startConnection()
        } else {
            showToast(getLocalizedText(this, "LBL_VPN_DENIED", "Permissão de VPN negada"))
        }
    }

    /** Carrega as configurações em cache, os grupos, a lista de CDN e o servidor salvo. */
    fun reloadConfigs() {
        val cache = getSharedPreferences("tc_cache", 0)
        // When "has" is false or the Base64 does not decode, json is null and parseArray reads it
        // as an empty array, so configs becomes empty.
        val json = if (cache.getBoolean("has", false)) Checks.decodeConfig(cache.getString("config", "") ?: "") else null
        configs = parseArray(json) { ServerConfig.fromJson(it) }
        groups = parseArray(cache.getString("category", null)) { MenuGroup.fromJson(it) }
        // Invalid or missing cdn JSON yields an empty list.
        cdnList = try {
            JSONArray(cache.getString("cdn", null) ?: "[]").let { a -> List(a.length()) { a.optString(it) } }
        } catch (e: Exception) {
            emptyList()
        }
        val savedId = getPrefs().getInt("config_id", -1)
        // The saved id wins; otherwise the current selection is kept only if its id is still
        // present, else the result is null. Example: saved id -1 with current id 7 present selects
        // the newly parsed config 7.
        selectedConfig = configs.firstOrNull { it.id == savedId } ?: selectedConfig?.let { s -> configs.firstOrNull { it.id == s.id } }
        updateSelectedConfigView()
    }

    /**
     * Null input reads as "[]", and non-object entries are skipped. An exception from parsing or
     * from item drops the whole list, not just one entry.
     */
    private fun <T> parseArray(json: String?, item: (JSONObject) -> T): List<T> = try {
        val a = JSONArray(json ?: "[]")
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(item) }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * The "renvaro" prefs hold user, pass, config_id, feature and device_id.
     */
    fun getPrefs(): SharedPreferences = getSharedPreferences("renvaro", 0)

    /**
     * A missing key gives "".
     */
    fun getSavedPref(key: String): String = getPrefs().getString(key, "") ?: ""

    fun isFeatureEnabled(): Boolean = getPrefs().getBoolean("feature", false)

    /** Verdadeiro enquanto há uma rede ativa. */
    fun isAvailable(): Boolean = getNetworkType() != "NONE"

    /**
     * This delegates to AppCommand kind 8 and casts its result to String.
     */
    fun getCurrentState(): String = AppCommand(this, 8).invoke() as String

    fun getNetworkType(): String {
        val cm = getSystemService(ConnectivityManager::class.java)
        // With no active network or no capabilities the result is "NONE", which makes isAvailable
        // false.
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return "NONE"
        return when {
            // Wi-Fi is tested first, so a network that has both Wi-Fi and cellular transport
            // reports WIFI.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }

    fun updateStartButtonText() {
        // The Stop label shows whenever an attempt is running or connected, which matches the
        // start button's toggle.
        binding.startButton.text = if (connecting || vpnConnected) getLocalizedText(this, "LBL_BTN_STOP", "PARAR")
        else getLocalizedText(this, "LBL_BTN_START", "INICIAR")
    }

    fun setStatusText(status: String, detail: String, error: Boolean) {
        // The detail goes on a second line only when it is non-empty.
        binding.statusText.text = if (detail.isEmpty()) status else "$status\n$detail"
        binding.statusText.setTextColor(if (error) 0xFFC62828.toInt() else 0xFF212121.toInt())
    }

    fun updateLocalIpLabel() {
        // "-" is shown when no IPv4 address is found or the lookup fails.
        binding.localIpText.text = "IP: " + (getLocalIpAddress() ?: "-")
    }

    fun updateSelectedConfigView() {
        binding.serverLabel.text = selectedConfig?.name ?: "Selecione o servidor"
    }

    fun setControlsEnabled(enabled: Boolean) {
        for (v in listOf(binding.primaryInput, binding.secondaryInput, binding.hostInput, binding.portInput, binding.uuidInput, binding.serverLabel)) {
            v.isEnabled = enabled
        }
    }

    fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun showMessage(message: String) = showToast(message)

    fun showAlertDialog(title: String, message: String, button: String, cancelable: Boolean, callback: DialogInterface.OnClickListener) {
        // The message is parsed as HTML, so markup in it is rendered.
        AlertDialog.Builder(this).setTitle(title).setMessage(Html.fromHtml(message, 0))
            .setPositiveButton(button, callback).setCancelable(cancelable).show()
    }

    fun showConfigPicker() {
        if (configs.isEmpty()) {
            showToast(getLocalizedText(this, "LBL_CONFIG_NOT_FOUND_TEXT", "Nenhuma configuração encontrada"))
            return
        }
        ConfigDialog(this).show()
    }

    fun showLoggerDialog() {
        // Entries are copied under AppLog.lock because AppLog.log appends under the same lock from
        // any thread. "<br>" puts each entry on its own line once Html.fromHtml renders it, and
        // warn entries keep their font colour.
        val text = synchronized(AppLog.lock) { AppLog.entries.joinToString("<br>") }
        AlertDialog.Builder(this).setTitle("Log").setMessage(Html.fromHtml(text, 0))
            .setPositiveButton(getLocalizedText(this, "LBL_OK", "OK"), null).show()
    }

    /** Oferece as ações do menu; cada escolha executa a sua [MenuActionTask]. */
    fun showMenuDialog() {
        // actions[i] belongs to labels[i], so both arrays must keep the same length and order.
        // Example: choosing "HotSpot", index 4, runs MenuActionTask kind 14.
        val actions = intArrayOf(0, 1, 2, 3, 14, 16, 20, 21, 22)
        val labels = arrayOf("Configurações de conexão", "Roaming de dados", "Informações do rádio", "Configurações do app",
            "HotSpot", "Recurso extra", "Operadoras de rede", "Configurações do sistema", "Apps padrão")
        AlertDialog.Builder(this).setTitle("Menu")
            .setItems(labels) { _, which -> MenuActionTask(this, actions[which]).invoke() }
            .show()
    }

    /** Pede uma vez a permissão de notificação e prepara a VPN; com ela pronta, lança a conexão. */
    fun startConnection() {
        // The permission is requested once per activity instance on API 33 and up. The flow does
        // not wait for the answer.
        if (!notificationRequested && Build.VERSION.SDK_INT >= 33) {
            notificationRequested = true
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), configRequestCode + 1)
        }
        // prepare returns an Intent when the user must still consent and null when consent already
        // exists.
        val prepare = if (vpnPrepared) null else VpnService.prepare(this)
        // This returns after opening the consent screen; on success onActivityResult calls
        // startConnection again.
        if (prepare != null) return startActivityForResult(prepare, configRequestCode)
        vpnPrepared = true
        // The user name is trimmed and the password is kept as typed. Both are saved before launch
        // so onCreate can restore them.
        val name = StringUtils.trim(binding.primaryInput.text?.toString() ?: "").toString()
        val data = binding.secondaryInput.text?.toString() ?: ""
        getPrefs().edit().putString("user", name).putString("pass", data).apply()
        connectJob = CoroutineBuilders.launch(scope, null, ConnectJob(null, this, name, data), 3)
    }

    fun stopConnection() {
        // The attempt is cancelled first. Then the VPN service, the engine (skipped when null) and
        // the tunnel state are stopped, and finally the flags and UI go back to disconnected.
        connectJob?.cancel(null)
        connectJob = null
        CoreHelpers.stopVpn(this)
        CoroutineConstants.engine?.stop()
        CoreHelpers.resetTunnelState()
        // Once these are cleared, the next button press or tile toggle starts a new connection.
        connecting = false
        vpnConnected = false
        busy = false
        stopTrafficMonitoring()
        setControlsEnabled(true)
        updateStartButtonText()
        updateLocalIpLabel()
        setStatusText(getLocalizedText(this, "LBL_STATE_DISCONNECTED", "Desconectado"), "", false)
    }

    /** Inicia o serviço de VPN: startConnection já obteve a permissão. */
    fun requestVpnPermission() {
        // The port, mode and DNS extras are the values held in RenvaRoVpnService's companion at
        // the moment of the call.
        startService(Intent(this, RenvaRoVpnService::class.java)
            .putExtra("socksPort", RenvaRoVpnService.socksPort)
            .putExtra("engineMode", RenvaRoVpnService.engineMode)
            .putExtra("dns1", RenvaRoVpnService.dns1)
            .putExtra("dns2", RenvaRoVpnService.dns2))
    }

    fun dispatchJsEvent(name: String, arg: String?) {
        // The handler is called only if the page defines it. The argument is quoted as a JSON
        // string literal, and a null argument means a call with no arguments. Example:
        // ("tcHotSpotStateListener", "RUNNING") gives window['tcHotSpotStateListener'] &&
        // window['tcHotSpotStateListener']("RUNNING").
        val js = "window['$name'] && window['$name'](" + (if (arg == null) "" else JSONObject.quote(arg)) + ")"
        // The script is handed to ProxyTask kind 1 and run on the UI thread.
        runOnUiThread(ProxyTask(this, 1, js))
    }

    fun openSettingsAction(action: String) {
        try {
            // Any exception, such as no activity handling the action, shows a message instead.
            startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            showMessage("Indisponível neste aparelho")
        }
    }

    fun startHotSpot() {
        // The page is told RUNNING right after startService returns, without waiting for the
        // service to start.
        startService(Intent(this, HotSpotService::class.java).putExtra("port", 8578))
        dispatchJsEvent("tcHotSpotStateListener", "RUNNING")
        showMessage(Strings.getString("LBL_HOTSPOT_ACTIVATED", "HotSpot ativado"))
    }

    fun playAlertSound(resId: Int) {
        try {
            // MediaPlayer.create returns null when the resource cannot be played, and then nothing
            // plays. A player that does start is released when playback completes.
            MediaPlayer.create(this, resId)?.apply { setOnCompletionListener { it.release() } }?.start()
        } catch (e: Exception) {
            CoroutineUtils.logError(e)
        }
    }

    fun startTrafficMonitoring() {
        // These are device-wide totals, not this app's alone.
        rxBytesBase = TrafficStats.getTotalRxBytes()
        txBytesBase = TrafficStats.getTotalTxBytes()
        trafficTimeMillis = System.currentTimeMillis()
        trafficJob?.cancel()
        trafficJob = scope.launch { trafficStatsJob(this@MainActivity, true) }
    }

    fun stopTrafficMonitoring() {
        trafficJob?.cancel()
        trafficJob = null
    }

    companion object {
        /**
         * This is the request code for VPN consent; configRequestCode + 1 is used for the
         * notification permission.
         */
        const val configRequestCode = 100

        @JvmStatic
        fun checkUser(activity: MainActivity, extra: String) {
            val user = StringUtils.trim(activity.binding.primaryInput.text?.toString() ?: "").toString()
            // The check runs on the activity's scope, so it is cancelled with the activity.
            activity.scope.launch(block = UserCheckCoroutine(activity, user, extra))
        }

        /** O ANDROID_ID, ou um id criado uma vez e guardado. */
        @JvmStatic
        fun getDeviceId(context: Context): String {
            // A non-blank ANDROID_ID is returned as is. Otherwise a random UUID is stored once
            // under device_id and reused on later calls.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }?.let { return it }
            val prefs = context.getSharedPreferences("renvaro", 0)
            return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("device_id", it).apply()
            }
        }

        /** O primeiro endereço IPv4 de uma interface ativa que não é loopback. */
        @JvmStatic
        fun getLocalIpAddress(): String? = try {
            // Interfaces are taken in the order the system lists them, and IPv6 addresses are
            // skipped. Any exception gives null.
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress
        } catch (e: Exception) {
            null
        }

        /**
         * overrides and dnsServers become nested objects. A null field is left out, because
         * JSONObject.put with a null value removes the key.
         */
        @JvmStatic
        fun configToJson(c: ServerConfig): JSONObject = JSONObject()
            .put("id", c.id).put("groupId", c.groupId).put("name", c.name).put("protocol", c.protocol).put("sorter", c.sorter)
            .put("overrides", JSONObject().put("host", c.overrides.host).put("port", c.overrides.port).put("uuid", c.overrides.uuid))
            .put("dnsServers", JSONObject().put("dns1", c.dnsServers.dns1).put("dns2", c.dnsServers.dns2))
            .put("sni", c.sni).put("udpgwPort", c.udpgwPort).put("dnsttDomain", c.dnsttDomain).put("dnsttKey", c.dnsttKey)
            .put("dnsttResolver", c.dnsttResolver).put("path", c.path).put("tls", c.tls)

        /**
         * The size is formatted with the units of the context's locale.
         */
        @JvmStatic fun formatBytes(context: Context, bytes: Long): String = Formatter.formatFileSize(context, bytes)

        /**
         * The context is not used; the text comes from Strings, with default as the fallback.
         */
        @JvmStatic fun getLocalizedText(context: Context, key: String, default: String): String = Strings.text(key, default)

        /**
         * The match is exact and case-sensitive. Example: "SSH_DNSTT" and "V2RAY" give true, while
         * "ssh" gives false.
         */
        @JvmStatic fun isSshLikeProtocol(protocol: String): Boolean = protocol == "SSH" || protocol == "SSH_DNSTT" || isXrayOrV2RayProtocol(protocol)

        @JvmStatic fun isXrayOrV2RayProtocol(protocol: String): Boolean = protocol == "XRAY" || protocol == "V2RAY"

        @JvmStatic
        fun openAppSettings(activity: MainActivity) {
            try {
                // If the app details screen cannot be opened, the general settings screen is
                // opened instead.
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName)))
            } catch (e: Exception) {
                openSystemSettings(activity)
            }
        }

        @JvmStatic fun openConnectionSettings(activity: MainActivity) = activity.openSettingsAction(Settings.ACTION_WIRELESS_SETTINGS)

        @JvmStatic fun openNetworkSettings(activity: MainActivity) = activity.openSettingsAction(Settings.ACTION_NETWORK_OPERATOR_SETTINGS)

        @JvmStatic fun openSystemSettings(activity: MainActivity) = activity.openSettingsAction(Settings.ACTION_SETTINGS)

        @JvmStatic
        fun requestBatteryExemption(activity: MainActivity) {
            try {
                // If the direct request cannot be opened, the battery optimisation list is opened
                // instead.
                activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName)))
            } catch (e: Exception) {
                activity.openSettingsAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            }
        }

        @JvmStatic
        fun setFeatureEnabled(activity: MainActivity, enabled: Boolean) {
            activity.getPrefs().edit().putBoolean("feature", enabled).apply()
        }

        /** Pergunta antes de o AppCommand 0 apagar os dados do app. */
        @JvmStatic
        fun showClearAppDialog(activity: MainActivity) {
            // AppCommand 0 runs only when OK is tapped; Cancel just dismisses the dialog.
            AlertDialog.Builder(activity).setTitle(getLocalizedText(activity, "LBL_CLEAR_APP", "Limpar dados do app"))
                .setMessage(getLocalizedText(activity, "LBL_CLEAR_APP_TEXT", "Apagar configurações, cache e log?"))
                .setPositiveButton(getLocalizedText(activity, "LBL_OK", "OK")) { _, _ -> AppCommand(activity, 0).invoke() }
                .setNegativeButton(getLocalizedText(activity, "LBL_CANCEL", "Cancelar"), null).show()
        }

        /** Guarda as credenciais para as etapas SSH, testa as configurações e encerra a tentativa se nenhuma conectou. */
        @JvmStatic
        suspend fun runConnectionFlow(activity: MainActivity, name: String, data: String) {
            activity.user = name
            activity.password = data
            connectConfigs(activity)
            // If no config connected, the attempt ends and the controls are unlocked. After a
            // successful connection they stay locked until stopConnection.
            if (!activity.vpnConnected) {
                activity.connecting = false
                activity.setControlsEnabled(true)
                activity.updateStartButtonText()
            }
        }
    }
}
