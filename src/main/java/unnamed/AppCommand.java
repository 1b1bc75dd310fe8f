/*
 * Runs one of many app actions selected by the kind number fixed at construction, each call of
 * invoke going through a single switch over that number. Action branches work on the activity's
 * connection state, dialogs and settings screens and return AppCore.UNIT. Query branches return a
 * String, a Long or a SharedPreferences object. Three query branches read the "tc_cache"
 * preferences to rebuild a CachedConfig from its stored fields. Kind 0 wipes stored app data,
 * caches and web data, then resets the connection flags and the visible inputs.
 */
package unnamed;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.renvaro.app.MainActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppCommand extends BaseLambda implements NullaryFunction {
    /**
     * Kinds 0 to 28 each have their own branch, and any other value falls to the default, which
     * opens the system VPN settings.
     */
    public final int kind;
    public final MainActivity activity;

    public AppCommand(MainActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override // unnamed.NullaryFunction
    public final Object invoke() {
        // Only the kind 3 branch assigns this; it stays null there unless a cache entry exists and
        // its config decodes.
        CachedConfig cachedConfig = null;
        switch (this.kind) {
            case 0:
                // Each stop step sits inside a catch, so a failure while tearing down the tunnel
                // never stops the data wipe below.
                try {
                    CoreHelpers.stopVpn(activity);
                    try {
                        // The engine is reached by reflection and stopped only when one is set;
                        // errors from that call go to CoroutineUtils.wrapFailure instead of
                        // escaping.
                        Object engine = CoroutineConstants.engine;
                        if (engine != null) {
                            engine.getClass().getMethod("stop", null).invoke(engine, null);
                        }
                    } catch (Throwable th) {
                        CoroutineUtils.wrapFailure(th);
                    }
                    CoreHelpers.resetTunnelState();
                } catch (Exception unused) {
                }
                // The main, notification and cache preference stores are emptied with apply, so
                // the writes finish asynchronously after this method moves on.
                activity.getPrefs().edit().clear().apply();
                activity.getSharedPreferences("tc_notif", 0).edit().clear().apply();
                Checks.requireParam(activity, "ctx");
                activity.getSharedPreferences("tc_cache", 0).edit().clear().apply();
                // Clearing the log entries while holding AppLog.lock keeps the clear from
                // interleaving with other code that synchronizes on that lock.
                synchronized (AppLog.lock) {
                    AppLog.entries.clear();
                }
                try {
                    File cacheDir = activity.getCacheDir();
                    Checks.requireValue(cacheDir, "getCacheDir(...)");
                    // Every file the walk yields is deleted, the boolean result of delete is
                    // ignored, and an exception ends the walk without aborting the wipe.
                    DirectoryWalkIterator it = new DirectoryWalkIterator(new DirectoryWalk(cacheDir));
                    while (it.hasNext()) {
                        File file = it.next();
                        file.delete();
                    }
                } catch (Exception unused2) {
                }
                try {
                    // Web storage, cookies and the WebView's history and form data are cleared;
                    // the WebView steps are skipped when the activity has no WebView.
                    WebStorage.getInstance().deleteAllData();
                    CookieManager.getInstance().removeAllCookies(null);
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.clearHistory();
                    }
                    WebView webView2 = activity.webView;
                    if (webView2 != null) {
                        webView2.clearFormData();
                    }
                } catch (Exception unused3) {
                }
                // The flags are reset so that a later start goes through notification and VPN
                // preparation again, and the attempt under way ends with the wipe.
                activity.stopConnection();
                activity.notificationRequested = false;
                activity.vpnPrepared = false;
                activity.vpnConnected = false;
                // A null binding makes the wipe end with an exception at this point, after all the
                // data above has already been cleared.
                ActivityBinding activityBinding = activity.binding;
                if (activityBinding == null) {
                    Checks.throwUninitializedPropertyAccess("b");
                    throw null;
                }
                activityBinding.primaryInput.setText("");
                ActivityBinding activityBinding2 = activity.binding;
                if (activityBinding2 == null) {
                    Checks.throwUninitializedPropertyAccess("b");
                    throw null;
                }
                activityBinding2.secondaryInput.setText("");
                activity.selectedConfig = null;
                ActivityBinding activityBinding3 = activity.binding;
                if (activityBinding3 == null) {
                    Checks.throwUninitializedPropertyAccess("b");
                    throw null;
                }
                activityBinding3.serverLabel.setText("Selecione o servidor");
                // The label, button, status, IP and toast updates run after the state reset, so
                // they show the disconnected, empty state.
                activity.updateStartButtonText();
                activity.setStatusText("Desconectado", "Dados do app limpos", false);
                activity.updateLocalIpLabel();
                activity.showToast("Limpeza concluída");
                return AppCore.UNIT;
            case 1:
                // Kind 27 does the same thing, closing every activity of this task.
                activity.finishAffinity();
                return AppCore.UNIT;
            case 2:
                // Returns the preferences object itself rather than a value read from it.
                return activity.getSharedPreferences("renvaro", 0);
            case 3:
                Checks.requireParam(activity, "ctx");
                SharedPreferences sharedPreferences = activity.getSharedPreferences("tc_cache", 0);
                // The "has" flag gates the read, and a config that decodes to null is treated the
                // same as no cache at all.
                if (sharedPreferences.getBoolean("has", false)) {
                    String string = sharedPreferences.getString("config", "");
                    String decoded = Checks.decodeConfig(string != null ? string : "");
                    if (decoded != null) {
                        String category = ColorUtils.readString(sharedPreferences, "category");
                        String cdn = ColorUtils.readString(sharedPreferences, "cdn");
                        String text = ColorUtils.readString(sharedPreferences, "text");
                        String layout = ColorUtils.readString(sharedPreferences, "layout");
                        cachedConfig = new CachedConfig(decoded, category, cdn, text, layout);
                    }
                }
                // For example, with no cache entry or a null stored layout, cachedConfig or its
                // layout is null, so the caller gets "[]".
                if (cachedConfig != null) {
                    String cachedLayout = cachedConfig.layout;
                    if (cachedLayout != null) {
                        return cachedLayout;
                    }
                }
                return "[]";
            case 4:
                // Stays "{}" whenever parsing or reading throws, because the catch below swallows
                // the exception and returns this value.
                String result = "{}";
                try {
                    SharedPreferences cachePrefs = activity.getSharedPreferences("tc_cache", 0);
                    CachedConfig storedConfig;
                    if (cachePrefs.getBoolean("has", false)) {
                        String stored = cachePrefs.getString("config", "");
                        String decodedConfig = Checks.decodeConfig(stored != null ? stored : "");
                        if (decodedConfig != null) {
                            String storedCategory = ColorUtils.readString(cachePrefs, "category");
                            String storedCdn = ColorUtils.readString(cachePrefs, "cdn");
                            String storedText = ColorUtils.readString(cachePrefs, "text");
                            String storedLayout = ColorUtils.readString(cachePrefs, "layout");
                            storedConfig = new CachedConfig(decodedConfig, storedCategory, storedCdn, storedText, storedLayout);
                        } else {
                            storedConfig = null;
                        }
                    } else {
                        storedConfig = null;
                    }
                    String serversJson;
                    // A missing cache entry, or a config that fails to decode, becomes an empty
                    // array, so the loop runs zero times and the result is "{}".
                    if (storedConfig == null || (serversJson = storedConfig.config) == null) {
                        serversJson = "[]";
                    }
                    JSONArray serverArray = new JSONArray(serversJson);
                    ServerConfig serverConfig = activity.selectedConfig;
                    // With no server selected, selectedId is null and no element can match, so the
                    // first element is returned.
                    Integer selectedId = serverConfig != null ? serverConfig.id : null;
                    String firstServer = "{}";
                    int length = serverArray.length();
                    int index = 0;
                    while (index < length) {
                        JSONObject server = serverArray.optJSONObject(index);
                        if (server != null) {
                            // Only element 0 is kept as the fallback; if element 0 is not a JSON
                            // object, the fallback stays "{}" even when later elements are
                            // objects.
                            if (index == 0) {
                                firstServer = server.toString();
                                Checks.requireValue(firstServer, "toString(...)");
                            }
                            // optInt returns 0 when "id" is missing, so a selected id of 0 also
                            // matches elements that have no id. For example, in
                            // [{"id":3},{"id":7}], a selected id of 7 returns the second element
                            // and a selected id of 5 returns the first.
                            if (selectedId != null && server.optInt("id") == selectedId.intValue()) {
                                String match = server.toString();
                                Checks.requireValue(match, "toString(...)");
                                return match;
                            }
                        }
                        index++;
                    }
                    result = firstServer;
                } catch (Exception unused4) {
                }
                return result;
            case 5:
                Checks.requireParam(activity, "ctx");
                // Returns "-1" when no config version has been stored yet.
                return String.valueOf(activity.getSharedPreferences("tc_cache", 0).getInt("config_ver", -1));
            case 6:
                return String.valueOf(activity.cdnList.size());
            case 7:
                activity.showConfigPicker();
                return AppCore.UNIT;
            case 8:
                // A connected state takes precedence, so "CONNECTING" is reported only while the
                // activity is not connected.
                return activity.vpnConnected ? "CONNECTED" : activity.connecting ? "CONNECTING" : "DISCONNECTED";
            case 9:
                // Start runs only while no attempt is in progress, and stop (kind 10) runs only
                // while one is, so repeated calls do not stack.
                if (!activity.connecting) {
                    activity.startConnection();
                }
                return AppCore.UNIT;
            case 10:
                if (activity.connecting) {
                    activity.stopConnection();
                }
                return AppCore.UNIT;
            case 11:
                MainActivity.checkUser(activity, "");
                return AppCore.UNIT;
            case 12:
                return MainActivity.getDeviceId(activity);
            case 13:
                String localIpAddress = MainActivity.getLocalIpAddress();
                return localIpAddress == null ? "" : localIpAddress;
            case 14:
                return activity.getNetworkType();
            case 15:
                // Bytes transferred since the stored baseline, clamped to 0 when the total falls
                // below the baseline; for example, a total of 500 against a base of 800 gives 0
                // and not -300.
                long rxDelta = TrafficStats.getTotalRxBytes() - activity.rxBytesBase;
                return rxDelta >= 0L ? rxDelta : 0L;
            case 16:
                long txDelta = TrafficStats.getTotalTxBytes() - activity.txBytesBase;
                return txDelta >= 0L ? txDelta : 0L;
            case 17:
                return activity.getNetworkType();
            case 18:
                // The ping is returned as its decimal text, or "0" when no ping result is set.
                Long ping = activity.pingResult;
                if (ping != null) {
                    String pingText = ping.toString();
                    if (pingText != null) {
                        return pingText;
                    }
                }
                return "0";
            case 19:
                activity.dispatchJsEvent("tcOnNewLogListener", null);
                return AppCore.UNIT;
            case 20:
                activity.showLoggerDialog();
                return AppCore.UNIT;
            case 21:
                return activity.getSavedPref("user");
            case 22:
                activity.showMenuDialog();
                return AppCore.UNIT;
            case 23:
                MainActivity.showClearAppDialog(activity);
                return AppCore.UNIT;
            case 24:
                String source = Checks.configSource;
                // An update is launched in the activity's lifecycle scope only when a config
                // source is set and not blank; otherwise nothing happens.
                if (!StringChecks.isBlank(source)) {
                    CoroutineBuilders.launch(LifecycleScopes.scopeOf(activity), null, new ConfigUpdater(activity, false, source, null), 3);
                }
                return AppCore.UNIT;
            case 25:
                // getIdentifier returns 0 when the platform has no such dimension, so the branch
                // then reports 0 instead of reading a resource. Kind 26 follows the same pattern
                // for the navigation bar.
                int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (identifier > 0) {
                    return Long.valueOf(activity.getResources().getDimensionPixelSize(identifier));
                }
                return 0L;
            case 26:
                int identifier2 = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (identifier2 > 0) {
                    return Long.valueOf(activity.getResources().getDimensionPixelSize(identifier2));
                }
                return 0L;
            case 27:
                activity.finishAffinity();
                return AppCore.UNIT;
            case 28:
                MainActivity.requestBatteryExemption(activity);
                return AppCore.UNIT;
            default:
                // Also reached by kind 29 and by any value outside 0 to 28.
                activity.openSettingsAction("android.settings.VPN_SETTINGS");
                return AppCore.UNIT;
        }
    }
}
