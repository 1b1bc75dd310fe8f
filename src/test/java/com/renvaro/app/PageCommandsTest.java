/*
 * Calls PageInterface methods directly on a started MainActivity, as the web page would, and
 * checks what they return or change. Covered: the stored prefs, the rx counter, the grouping of
 * cached configs and the feature flag. Also covered: the screens that the settings commands open,
 * the hotspot service, the clear-data dialog, and the path log entries take to the page and the
 * dialog.
 */
package com.renvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.renvaro.app.hotspot.HotSpotService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppLog;
import unnamed.PageInterface;

/** The page's commands through the interface object, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest extends AppTestBase {
    @Test
    public void queriesAnswerThePage() {
        MainActivity activity = startActivity();
        PageInterface page = new PageInterface(activity);
        activity.getPrefs().edit().putString("user", "ana").putString("pass", "pw").commit();
        // Padded with spaces; getInputText is expected to return it trimmed.
        activity.binding.inputField.setText("  ana ");
        assertEquals("ana", page.getUser());
        assertEquals("pw", page.getPass());
        assertEquals("ana", page.getInputText());
        assertTrue(page.getPrefs().contains("\"pass\":\"pw\""));
        assertFalse(page.getDeviceId().isEmpty());
        assertEquals("0", page.getPing());
        // rxBytesBase is set 1234 bytes below the device total, so the count since that base reads
        // 1234.
        activity.rxBytesBase = android.net.TrafficStats.getTotalRxBytes() - 1234;
        assertEquals("1234", page.getRxBytes());
        // A base above any total would make the difference negative; the page is expected to get 0
        // instead.
        activity.rxBytesBase = Long.MAX_VALUE;
        assertEquals("0", page.getRxBytes());
        // Here vpnConnected alone drives the state string: DISCONNECTED while it is false,
        // CONNECTED once it is true.
        assertEquals("DISCONNECTED", page.getState());
        activity.vpnConnected = true;
        assertEquals("CONNECTED", page.getState());
    }

    @Test
    public void configsAreGroupedAndUngroupedComeLast() throws Exception {
        // Configs 1, 2 and 3 sit in groups 1, 2 and 7. Category 1 has sorter 2, category 2 has
        // sorter 1, and category 9 has no configs. The expected order is 2 then 1 by sorter, with
        // 9 dropped for being empty. Config 3's group 7 has no category, so it goes into a last
        // section with id 0.
        cacheConfigs("[" + sshConfig(1, 22, ",\"groupId\":1") + "," + sshConfig(2, 22, ",\"groupId\":2") + ","
                + sshConfig(3, 22, ",\"groupId\":7") + "]",
                "[{\"id\":1,\"name\":\"B\",\"sorter\":2},{\"id\":2,\"name\":\"A\",\"sorter\":1},{\"id\":9,\"name\":\"Vazio\"}]");
        JSONArray sections = new JSONArray(new PageInterface(startActivity()).getConfigs());
        assertEquals(3, sections.length());
        assertEquals(2, sections.getJSONObject(0).getInt("id"));
        assertEquals(1, sections.getJSONObject(1).getInt("id"));
        assertEquals(0, sections.getJSONObject(2).getInt("id"));
        assertEquals(3, sections.getJSONObject(2).getJSONArray("items").getJSONObject(0).getInt("id"));
    }

    @Test
    public void stopWhileIdleDoesNothing() {
        MainActivity activity = startActivity();
        // The status is set to a marker first, so the test can tell that stopConnection leaves it
        // alone while idle.
        activity.setStatusText("Outro", "", false);
        new PageInterface(activity).stopConnection();
        assertEquals("Outro", activity.binding.statusText.getText().toString());
    }

    @Test
    public void featureFlagSetsAndToggles() {
        PageInterface page = new PageInterface(startActivity());
        // enable, toggle, switch and disable run in sequence; toggle and switch each flip the
        // flag.
        page.enableFeature();
        assertEquals("true", page.isFeatureEnabled());
        page.toggleFeature();
        assertEquals("false", page.isFeatureEnabled());
        page.switchFeature();
        assertEquals("true", page.isFeatureEnabled());
        page.disableFeature();
        assertEquals("false", page.isFeatureEnabled());
    }

    private static String nextAction(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void menuAndSettingsOpenTheirScreens() {
        MainActivity activity = startActivity();
        PageInterface page = new PageInterface(activity);
        page.showMenu();
        // Item index 7 of the menu dialog is expected to open the system settings screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        assertEquals(Settings.ACTION_SETTINGS, nextAction(activity));
        page.openAppSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextAction(activity));
        page.requestBatteryExemption();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextAction(activity));
        page.openVpnSettings();
        assertEquals("android.settings.VPN_SETTINGS", nextAction(activity));
        page.openDefaultApps();
        assertEquals("android.settings.MANAGE_DEFAULT_APPS_SETTINGS", nextAction(activity));
        page.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hotSpotTogglesByTheServiceFlag() {
        MainActivity activity = startActivity();
        PageInterface page = new PageInterface(activity);
        // running is static, so the test sets it before each call to choose the branch and resets
        // it at the end for later tests. With it false, toggle should start the service with port
        // 8578 and tell the page RUNNING. With it true, switch should send the stop action and
        // tell the page STOPPED.
        HotSpotService.running = false;
        page.toggleHotSpot();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8578, shadowOf(app()).getNextStartedService().getIntExtra("port", 0));
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("RUNNING"));
        HotSpotService.running = true;
        page.switchHotSpot();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.renvaro.app.HOTSPOT_STOP", shadowOf(app()).getNextStartedService().getAction());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("STOPPED"));
        HotSpotService.running = false;
    }

    @Test
    public void clearDialogCancelKeepsAndOkClears() {
        MainActivity activity = startActivity();
        PageInterface page = new PageInterface(activity);
        activity.getPrefs().edit().putString("user", "ana").commit();
        app().getSharedPreferences("tc_cache", 0).edit().putBoolean("has", true).commit();
        activity.binding.primaryInput.setText("ana");
        AppLog.log("antes");
        page.showClearAppDialog();
        // The negative button must keep the saved user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ana", page.getUser());

        page.showClearAppDialog();
        // The positive button is expected to clear the prefs, the cache flag, the input field and
        // the log, and to add a note to the status text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", page.getUser());
        assertFalse(app().getSharedPreferences("tc_cache", 0).getBoolean("has", false));
        assertEquals("", activity.binding.primaryInput.getText().toString());
        assertTrue(AppLog.entries.isEmpty());
        assertEquals("Desconectado\nDados do app limpos", activity.binding.statusText.getText().toString());
    }

    @Test
    public void logEntriesReachThePageAndTheDialog() {
        MainActivity activity = startActivity();
        // Idling lets the JavaScript that the log listener posted reach the WebView before the
        // check.
        AppLog.log("linha nova");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("tcOnNewLogListener"));
        new PageInterface(activity).showLogger();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("linha nova"));
    }
}
