/*
 * Drives the XRAY and SSH_DNSTT branches of the connect flow through the start button, with a
 * local HTTP internet check, free SOCKS and DNSTT ports, and an SSH server. The connect helper
 * accepts the VPN permission dialog. Robolectric only records started services, so the helper
 * builds RenvaRoVpnService itself for each XRAY start request it sees. stopEngine stops the engine
 * and clears the service flag after each test.
 */
package com.renvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renvaro.app.vpn.RenvaRoVpnService;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.AppLog;
import unnamed.CoroutineConstants;
import unnamed.StepsKt;

/** The XRAY/V2RAY and SSH_DNSTT paths of connectConfigs. */
@RunWith(RobolectricTestRunner.class)
public class TunnelPathsTest extends AppTestBase {
    /**
     * logins counts every password attempt on the SSH server; xrayStarts counts the XRAY service
     * starts the helper ran.
     */
    private final AtomicInteger logins = new AtomicInteger();
    private int xrayStarts;

    @Before
    public void setUp() throws Exception {
        answers.put("/check", "");
        StepsKt.internetCheckUrl = startHttp() + "/check";
        StepsKt.sshSocksPort = freePort();
        StepsKt.dnsttLocalPort = freePort();
        // The count is always positive after the increment, so only the password decides the
        // login.
        ssh = startSsh((user, password, session) -> logins.incrementAndGet() > 0 && "secret".equals(password));
    }

    @After
    public void stopEngine() {
        CoroutineConstants.stopXray();
        RenvaRoVpnService.running = false;
    }

    /** Connects the cached configs, starting the VPN service as Android would for each start the app asks. */
    private MainActivity connect(String configs, String nativeDir) throws Exception {
        cacheConfigs("[" + configs + "]", "[]");
        // Sets where the app looks for native binaries: null in the XRAY tests, and a stub folder
        // or an empty folder in the DNSTT tests.
        app().getApplicationInfo().nativeLibraryDir = nativeDir;
        MainActivity activity = startActivity();
        activity.binding.primaryInput.setText("user");
        activity.binding.secondaryInput.setText("secret");
        activity.binding.startButton.performClick();
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // A dialog is only recorded when prepare returned an intent; answering RESULT_OK lets the
        // flow go on.
        if (dialog != null) shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        idleUntil(() -> {
            // Each poll takes the next recorded service start. Only XRAY starts that carry the
            // v2ray config are run through the service's onStartCommand.
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null && "XRAY".equals(started.getStringExtra("engineMode")) && started.hasExtra("xrayConfigV2ray")) {
                xrayStarts++;
                Robolectric.buildService(RenvaRoVpnService.class, started).create().startCommand(0, 1);
            }
            return activity.connectJob.isCompleted();
        });
        return activity;
    }

    private static String xrayConfig(String uuid) {
        return "{\"id\":1,\"name\":\"Xray\",\"protocol\":\"XRAY\",\"overrides\":{\"host\":\"edge.invalid\",\"port\":\"443\",\"uuid\":\""
                + uuid + "\"},\"dnsServers\":{\"dns1\":\"1.1.1.1\",\"dns2\":\"300.1.1.1\"}}";
    }

    @Test
    public void xrayConnectsThroughTheEngineOnceTheVpnIsAllowed() throws Exception {
        // A non-null prepare result makes the app show the permission dialog, which the helper
        // then accepts.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity activity = connect(xrayConfig("0b5d8e2a-5d1e-4a35-9a3f-7d2f1c3b9e10"), null);
        assertEquals(1, xrayStarts);
        assertTrue(activity.vpnPrepared);
        assertTrue(activity.binding.statusText.getText().toString().startsWith("Conectado"));
        assertEquals(10808, RenvaRoVpnService.socksPort);
        assertTrue(CoroutineConstants.engine.isRunning());
        assertTrue(requests.containsKey("/check"));
    }

    @Test
    public void xrayWithoutUuidIsSkipped() throws Exception {
        // An empty uuid is expected to skip the XRAY config with a log line and fall through to
        // SSH config 2.
        MainActivity activity = connect(xrayConfig("") + "," + sshConfig(2, ssh.getPort(), ""), null);
        assertEquals(0, xrayStarts);
        assertEquals(2, activity.selectedConfig.id);
        assertTrue(activity.vpnConnected);
        assertTrue(AppLog.entries.stream().anyMatch(e -> e.contains("Pulando Xray")));
    }

    private static String dnsttConfig(int id, int resolverPort) {
        return "{\"id\":" + id + ",\"name\":\"DNSTT\",\"protocol\":\"SSH_DNSTT\",\"dnsttResolver\":\"127.0.0.1:" + resolverPort
                + "\",\"dnsttKey\":\"00ff\",\"dnsttDomain\":\"t.example\"}";
    }

    @Test
    public void sshOverDnsttLogsInThroughTheNextClientAfterAFailedOne() throws Exception {
        // Config 3's resolver is a free port with nothing behind it, and config 4's is the SSH
        // server's port. The test therefore expects config 3 to fail and the login to go through
        // config 4.
        MainActivity activity = connect(dnsttConfig(3, freePort()) + "," + dnsttConfig(4, ssh.getPort()),
                new File("stubs/dnstt").getAbsolutePath());
        assertTrue(activity.vpnConnected);
        assertEquals(4, activity.selectedConfig.id);
        assertTrue(logins.get() > 0);
        assertTrue(unnamed.CoreHelpers.dnsttProcess.isAlive());
    }

    @Test
    public void failedDnsttStepSkipsTheSshCheck() throws Exception {
        // An empty native folder; the test expects the DNSTT step to fail and no SSH login to be
        // attempted.
        File empty = java.nio.file.Files.createTempDirectory("native").toFile();
        MainActivity activity = connect(dnsttConfig(3, ssh.getPort()), empty.getAbsolutePath());
        assertFalse(activity.vpnConnected);
        assertEquals(0, logins.get());
        assertNull(unnamed.CoreHelpers.session);
        assertTrue(activity.binding.statusText.getText().toString().contains("Nenhuma configuração conectou com internet"));
    }
}
