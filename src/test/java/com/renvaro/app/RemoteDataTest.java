/*
 * Tests the data the app gets from the local HTTP server. Covered: the config update and how it is
 * read back, the user check's success and error events to the page, the notice check on start, and
 * the traffic timer. Checks.configSource and Checks.apiBase are static addresses that each test
 * points at its server and that clearAddresses blanks afterwards.
 */
package com.renvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppLog;
import unnamed.Checks;
import unnamed.PageInterface;

/** Config update, user check, notices and traffic. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest extends AppTestBase {
    @After
    public void clearAddresses() {
        // Reset after each test so that later tests do not reach a stopped server.
        Checks.configSource = "";
        Checks.apiBase = "";
    }

    private static String lastJs(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void configUpdateIsStoredAndReadBack() throws Exception {
        // The update carries version 7, two configs, one category, two cdn entries, one text key
        // and a layout; each is checked below through its page getter.
        answers.put("/config", "{\"version\":7,\"config\":[" + sshConfig(1, 22, "") + "," + sshConfig(2, 22, "")
                + "],\"category\":[{\"id\":4,\"name\":\"G\"}],\"cdn\":[\"a\",\"b\"],\"text\":{\"LBL_OK\":\"Certo\"},\"layout\":[1]}");
        Checks.configSource = startHttp() + "/config";
        MainActivity activity = startActivity();
        PageInterface page = new PageInterface(activity);
        page.updateConfig();
        // The update completes asynchronously, so the test idles until both configs are loaded.
        idleUntil(() -> activity.getConfigs().size() == 2);
        assertEquals("7", page.getConfigVersion());
        assertEquals("2", page.getCdnCount());
        assertEquals("[1]", page.getLayout());
        assertEquals(1, activity.groups.size());
        assertEquals("Certo", MainActivity.getLocalizedText(activity, "LBL_OK", "OK"));
        // No server chosen: the first one.
        assertEquals(1, new JSONObject(page.getSelectedServer()).getInt("id"));
        activity.selectedConfig = activity.getConfigs().get(1);
        assertEquals(2, new JSONObject(page.getSelectedServer()).getInt("id"));
    }

    @Test
    public void blankSourceAndBadCacheReadAsNothing() throws Exception {
        // No configSource is set in this test, so the update finds nothing and the version stays
        // -1.
        MainActivity activity = startActivity();
        PageInterface page = new PageInterface(activity);
        page.updateConfig();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-1", page.getConfigVersion());
        // The stored config is not valid Base64. The test expects the whole cache to read as
        // empty, so the layout comes back as [] even though [2] is stored.
        app().getSharedPreferences("tc_cache", 0).edit().putBoolean("has", true).putString("config", "%%").putString("layout", "[2]").commit();
        assertEquals("[]", page.getLayout());
        assertEquals("{}", page.getSelectedServer());
    }

    @Test
    public void userCheckGivesTheAnswerOrTheError() throws Exception {
        answers.put("/user", "{\"expires\":\"2027-01-01\"}");
        Checks.apiBase = startHttp();
        MainActivity activity = startActivity();
        AppLog.listener = null; // the log's own page event would race the answer's
        // The name is padded; the request is expected to carry it trimmed as the username
        // parameter.
        activity.binding.primaryInput.setText(" joao ");
        new PageInterface(activity).checkUser();
        idleUntil(() -> lastJs(activity) != null && lastJs(activity).contains("tcCheckUserModelListener"));
        assertTrue(lastJs(activity).contains("expires"));
        assertTrue(requests.get("/user").contains("username=joao"));

        // Nothing listens on this port, so the request fails and the page's error listener should
        // get the error text.
        Checks.apiBase = "http://127.0.0.1:" + freePort();
        new PageInterface(activity).checkUser();
        idleUntil(() -> lastJs(activity).contains("tcCheckUserErrorListener'](\"erro\")"));
    }

    @Test
    public void firstUnseenNoticeIsShownAndMarkedRead() throws Exception {
        // The first notice has no id, followed by ids 2 and 3. The test expects id 2 to be shown,
        // saved as last_seen_id and reported to /notifications/read, which the wait below uses as
        // its signal.
        answers.put("/notifications", "[{\"message\":\"sem id\"},{\"id\":2,\"title\":\"Novidade\",\"message\":\"Olá\"},{\"id\":3,\"message\":\"depois\"}]");
        answers.put("/notifications/read", "ok");
        Checks.apiBase = startHttp();
        MainActivity activity = startActivity();
        idleUntil(() -> requests.containsKey("/notifications/read"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Olá", shadowOf(dialog).getMessage().toString());
        assertEquals("Novidade", shadowOf(dialog).getTitle().toString());
        assertEquals(2, activity.getSharedPreferences("tc_notif", 0).getInt("last_seen_id", 0));
        assertTrue(requests.get("/notifications/read").contains("id=2"));
    }

    @Test
    public void blankNoticeMessageEndsTheCheck() throws Exception {
        // A blank message on notice 5 is expected to end the check, so notice 6 is never shown and
        // nothing is marked read.
        answers.put("/notifications", "[{\"id\":5,\"message\":\" \"},{\"id\":6,\"message\":\"x\"}]");
        Checks.apiBase = startHttp();
        MainActivity activity = startActivity();
        idleUntil(() -> requests.containsKey("/notifications"));
        // A short wait after the request, so that any dialog a late check posted would be queued
        // before the assertion.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, activity.getSharedPreferences("tc_notif", 0).getInt("last_seen_id", 0));
    }

    @Test
    public void trafficViewsRunWhileConnected() throws Exception {
        MainActivity activity = startActivity();
        activity.vpnConnected = true;
        activity.pingResult = 42L;
        activity.startTrafficMonitoring();
        // idleFor advances the looper clock by 3 seconds and runs the monitor's repeated updates,
        // so the elapsed time text starts with 00:00:0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("42 ms", activity.binding.pingText.getText().toString());
        assertTrue(activity.binding.timeText.getText().toString().startsWith("00:00:0"));
        activity.stopTrafficMonitoring();
        // After monitoring stops, a new ping value must not reach the label.
        activity.pingResult = 7L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("42 ms", activity.binding.pingText.getText().toString());
    }
}
