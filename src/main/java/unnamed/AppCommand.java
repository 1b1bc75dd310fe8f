package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.renvaro.app.MainActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one activity action selected by kind. Action kinds return AppCore.UNIT, and query kinds
 * return a String, Long or preferences object.
 */
public final class AppCommand extends BaseLambda implements NullaryFunction {
    public final int kind;
    public final MainActivity activity;

    public AppCommand(MainActivity mainActivity, int i) {
        super(0);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // unnamed.NullaryFunction
    public final Object invoke() {
        MainActivity mainActivity;
        int i = this.kind;
        MainActivity mainActivity2 = this.activity;
        int i2 = 0;
        int i3 = 1;
        CachedConfig cachedConfig = null;
        switch (i) {
            case 0:
                try {
                    // The tunnel and engine are stopped before any state is wiped. A failure here
                    // is swallowed so that the cleanup still runs.
                    CoreHelpers.stopVpn(mainActivity2);
                    try {
                        Object engine = CoroutineConstants.engine;
                        if (engine != null) {
                            // The engine is reached by reflection, and a failure here is passed to
                            // wrapFailure instead of aborting the reset.
                            engine.getClass().getMethod("stop", null).invoke(engine, null);
                        }
                    } catch (Throwable th) {
                        CoroutineUtils.wrapFailure(th);
                    }
                    CoreHelpers.resetTunnelState();
                } catch (Exception unused) {
                }
                mainActivity2.getPrefs().edit().clear().apply();
                mainActivity2.getSharedPreferences("tc_notif", 0).edit().clear().apply();
                Context context = mainActivity2;
                Checks.requireParam(context, "ctx");
                context.getSharedPreferences("tc_cache", 0).edit().clear().apply();
                // The log list is cleared under its lock so that concurrent writers never see it
                // half-cleared.
                synchronized (AppLog.lock) {
                    AppLog.entries.clear();
                }
                try {
                    File cacheDir = mainActivity2.getCacheDir();
                    Checks.requireValue(cacheDir, "getCacheDir(...)");
                    // A file that cannot be deleted does not stop the walk.
                    DirectoryWalkIterator it = new DirectoryWalkIterator(new DirectoryWalk(cacheDir));
                    while (it.hasNext()) {
                        File file = (File) it.next();
                        if (!file.delete() && file.exists()) {
                            i3 = 0;
                        }
                    }
                } catch (Exception unused2) {
                }
                try {
                    WebStorage.getInstance().deleteAllData();
                    CookieManager.getInstance().removeAllCookies(null);
                    WebView webView = mainActivity2.webView;
                    if (webView != null) {
                        webView.clearHistory();
                    }
                    WebView webView2 = mainActivity2.webView;
                    if (webView2 != null) {
                        webView2.clearFormData();
                    }
                } catch (Exception unused3) {
                }
                // The flags are reset so that a later start goes through notification and VPN
                // preparation again, and the attempt under way ends with the wipe.
                mainActivity2.stopConnection();
                mainActivity2.notificationRequested = false;
                mainActivity2.vpnPrepared = false;
                mainActivity2.vpnConnected = false;
                ActivityBinding activityBinding = mainActivity2.binding;
                if (activityBinding == null) {
                    // A null binding throws here, so the UI reset needs the activity's views to be
                    // set up.
                    Checks.throwUninitialized("b");
                    throw null;
                }
                activityBinding.primaryInput.setText("");
                ActivityBinding activityBinding2 = mainActivity2.binding;
                if (activityBinding2 == null) {
                    Checks.throwUninitialized("b");
                    throw null;
                }
                activityBinding2.secondaryInput.setText("");
                mainActivity2.selectedConfig = null;
                ActivityBinding activityBinding3 = mainActivity2.binding;
                if (activityBinding3 == null) {
                    Checks.throwUninitialized("b");
                    throw null;
                }
                activityBinding3.serverLabel.setText("Selecione o servidor");
                mainActivity2.updateStartButtonText();
                mainActivity2.setStatusText("Desconectado", "Dados do app limpos", false);
                mainActivity2.updateLocalIpLabel();
                mainActivity2.showToast("Limpeza concluída");
                return AppCore.UNIT;
            case 1:
                mainActivity2.finishAffinity();
                return AppCore.UNIT;
            case 2:
                mainActivity = mainActivity2;
                return mainActivity.getSharedPreferences("renvaro", 0);
            case 3:
                Context context2 = mainActivity2;
                Checks.requireParam(context2, "ctx");
                SharedPreferences sharedPreferences = context2.getSharedPreferences("tc_cache", 0);
                if (sharedPreferences.getBoolean("has", false)) {
                    String string = sharedPreferences.getString("config", "");
                    // A stored config that does not decode counts as no cache, and "[]" is
                    // returned.
                    String decoded = Checks.decodeConfig(string != null ? string : "");
                    if (decoded != null) {
                        String category = ColorUtils.readString(sharedPreferences, "category");
                        String cdn = ColorUtils.readString(sharedPreferences, "cdn");
                        String text = ColorUtils.readString(sharedPreferences, "text");
                        String layout = ColorUtils.readString(sharedPreferences, "layout");
                        cachedConfig = new CachedConfig(decoded, category, cdn, text, layout);
                    }
                }
                if (cachedConfig != null) {
                    String cachedLayout = cachedConfig.layout;
                    if (cachedLayout != null) {
                        return cachedLayout;
                    }
                }
                return "[]";
            case 4:
                mainActivity = mainActivity2;
                mainActivity.getClass();
                String result = "{}";
                try {
                    SharedPreferences cachePrefs = mainActivity.getSharedPreferences("tc_cache", 0);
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
                    // A missing or undecodable cache is treated as an empty server list.
                    if (storedConfig == null || (serversJson = storedConfig.config) == null) {
                        serversJson = "[]";
                    }
                    JSONArray serverArray = new JSONArray(serversJson);
                    ServerConfig serverConfig = mainActivity.selectedConfig;
                    Integer selectedId = serverConfig != null ? serverConfig.id : null;
                    String firstServer = "{}";
                    int length = serverArray.length();
                    while (i2 < length) {
                        JSONObject server = serverArray.optJSONObject(i2);
                        if (server != null) {
                            // Only an object at index 0 becomes the fallback. If element 0 is not
                            // an object, the fallback stays "{}" even when later objects exist.
                            if (i2 == 0) {
                                firstServer = server.toString();
                                Checks.requireValue(firstServer, "toString(...)");
                            }
                            // The selected id wins over the fallback. The first object whose "id"
                            // matches is returned at once.
                            if (selectedId != null && server.optInt("id") == selectedId.intValue()) {
                                String match = server.toString();
                                Checks.requireValue(match, "toString(...)");
                                return match;
                            }
                        }
                        i2++;
                    }
                    result = firstServer;
                } catch (Exception unused4) {
                }
                return result;
            case 5:
                Context context3 = mainActivity2;
                Checks.requireParam(context3, "ctx");
                // "-1" means that no config version has been stored.
                return String.valueOf(context3.getSharedPreferences("tc_cache", 0).getInt("config_ver", -1));
            case 6:
                mainActivity = mainActivity2;
                return String.valueOf(mainActivity.cdnList.size());
            case 7:
                mainActivity2.showConfigPicker();
                return AppCore.UNIT;
            case 8:
                MainActivity mainActivity3 = mainActivity2;
                // Connected takes precedence over connecting.
                return mainActivity3.vpnConnected ? "CONNECTED" : mainActivity3.connecting ? "CONNECTING" : "DISCONNECTED";
            case 9:
                MainActivity mainActivity4 = mainActivity2;
                // This check keeps a start from being issued while a connection is already in
                // progress.
                if (!mainActivity4.connecting) {
                    mainActivity4.startConnection();
                }
                return AppCore.UNIT;
            case 10:
                MainActivity mainActivity5 = mainActivity2;
                // Stop is issued only while a connection is in progress.
                if (mainActivity5.connecting) {
                    mainActivity5.stopConnection();
                }
                return AppCore.UNIT;
            case 11:
                mainActivity = mainActivity2;
                MainActivity.checkUser(mainActivity, "");
                return AppCore.UNIT;
            case 12:
                mainActivity = mainActivity2;
                return MainActivity.getDeviceId(mainActivity);
            case 13:
                mainActivity2.getClass();
                String localIpAddress = MainActivity.getLocalIpAddress();
                return localIpAddress == null ? "" : localIpAddress;
            case 14:
                mainActivity = mainActivity2;
                return mainActivity.getNetworkType();
            case 15:
                mainActivity = mainActivity2;
                long rxDelta = TrafficStats.getTotalRxBytes() - mainActivity.rxBytesBase;
                // Clamped to 0 so that a counter that fell below its baseline never gives a
                // negative count. For example, base 5000 and total 3000 give 0.
                return rxDelta >= 0L ? rxDelta : 0L;
            case 16:
                mainActivity = mainActivity2;
                long txDelta = TrafficStats.getTotalTxBytes() - mainActivity.txBytesBase;
                return txDelta >= 0L ? txDelta : 0L;
            case 17:
                mainActivity = mainActivity2;
                return mainActivity.getNetworkType();
            case 18:
                Long l = mainActivity2.pingResult;
                if (l != null) {
                    String pingText = l.toString();
                    if (pingText != null) {
                        return pingText;
                    }
                }
                // "0" when no ping result exists yet.
                return "0";
            case 19:
                mainActivity2.dispatchJsEvent("tcOnNewLogListener", null);
                return AppCore.UNIT;
            case 20:
                mainActivity2.showLoggerDialog();
                return AppCore.UNIT;
            case 21:
                mainActivity = mainActivity2;
                return mainActivity.getSavedPref("user");
            case 22:
                mainActivity2.showMenuDialog();
                return AppCore.UNIT;
            case 23:
                MainActivity.showClearAppDialog(mainActivity2);
                return AppCore.UNIT;
            case 24:
                mainActivity = mainActivity2;
                mainActivity.getClass();
                String source = Checks.configSource;
                // No update is launched when the config source is blank.
                if (!StringChecks.isBlank(source)) {
                    CoroutineBuilders.launch(LifecycleScopes.scopeOf(mainActivity), null, new ConfigUpdater(mainActivity, false, source, null), 3);
                }
                return AppCore.UNIT;
            case 25:
                mainActivity = mainActivity2;
                int identifier = mainActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                // getIdentifier returns 0 when the resource is absent, so 0L is returned then.
                if (identifier > 0) {
                    return Long.valueOf(mainActivity.getResources().getDimensionPixelSize(identifier));
                }
                return 0L;
            case 26:
                mainActivity = mainActivity2;
                int identifier2 = mainActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                if (identifier2 > 0) {
                    return Long.valueOf(mainActivity.getResources().getDimensionPixelSize(identifier2));
                }
                return 0L;
            case 27:
                mainActivity2.finishAffinity();
                return AppCore.UNIT;
            case 28:
                MainActivity.requestBatteryExemption(mainActivity2);
                return AppCore.UNIT;
            default:
                mainActivity2.openSettingsAction("android.settings.VPN_SETTINGS");
                return AppCore.UNIT;
        }
    }
}
