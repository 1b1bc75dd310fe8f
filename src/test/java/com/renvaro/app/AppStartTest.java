/*
 * Robolectric tests of app start-up and the main screen. The Application's onCreate is called
 * directly, and the test checks its effects on the default crash handler, the log flag and the
 * listener registry. MainActivity is then built against cached configs and saved prefs to check
 * its first UI state. A tile-toggle intent is sent to check that it reaches the no-config toast.
 */
package com.renvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppLog;
import unnamed.CrashHandler;
import unnamed.ListenerRegistry;
import unnamed.PageInterface;
import unnamed.RegistryListener;

/** App start (RenvaRoApp) and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {
    @Test
    public void appStartSetsHandlerDebugFlagAndRegistry() {
        // Created before onCreate so that the registry state onCreate sets, starting from 0, can
        // be read through it as 2.
        RegistryListener listener = new RegistryListener();
        ListenerRegistry.state = 0;
        // Set to true first so the assertion below shows that onCreate turned the debug flag off.
        AppLog.debugEnabled = true;
        ((RenvaRoApp) app()).onCreate();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertFalse(AppLog.debugEnabled);
        assertEquals(2, listener.getAppliedState());
    }

    @Test
    public void mainScreenOpensWithItsViewsAndPage() throws Exception {
        // Two configs are cached and the prefs pick id 2 with a saved user, so the screen should
        // show SSH 2 and fill the user field.
        cacheConfigs("[" + sshConfig(1, 22, "") + "," + sshConfig(2, 22, "") + "]", "[]");
        app().getSharedPreferences("renvaro", 0).edit().putInt("config_id", 2).putString("user", "ana").commit();
        MainActivity activity = startActivity();
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        // The bundled page must call into the interface that the next assertion finds registered
        // under the name tc.
        try (java.io.InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes()).contains("tc."));
        }
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("tc") instanceof PageInterface);
        assertEquals("Desconectado", activity.binding.statusText.getText().toString());
        assertEquals("INICIAR", activity.binding.startButton.getText().toString());
        assertTrue(activity.binding.localIpText.getText().toString().startsWith("IP: "));
        assertEquals("SSH 2", activity.binding.serverLabel.getText().toString());
        assertEquals("ana", activity.binding.primaryInput.getText().toString());
        assertEquals(2, activity.getConfigs().size());
    }

    @Test
    public void tileToggleStartsTheConnection() {
        // No configs are cached in this test, so the toggle should end in the no-config toast once
        // the looper idles.
        Intent toggle = new Intent(app(), MainActivity.class).setAction("com.renvaro.app.action.TILE_TOGGLE");
        Robolectric.buildActivity(MainActivity.class, toggle).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nenhuma configuração encontrada", ShadowToast.getTextOfLatestToast());
    }
}
