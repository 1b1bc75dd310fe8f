/*
 * Runs the SSH connect flow end to end against SSHD servers on loopback. The start button or a
 * server pick launches the connect job, and each test waits for connectJob to finish before
 * checking screen text, the static tunnel state in CoreHelpers and the SOCKS port. setUp points
 * the internet check at the local HTTP server, picks a free SOCKS port and starts an SSH server
 * that accepts one user and password. Some tests start extra servers that refuse, stall, or
 * capture the TLS hello.
 */
package com.renvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CoreHelpers;
import unnamed.CoroutineJob;
import unnamed.PageInterface;
import unnamed.StepsKt;

@RunWith(RobolectricTestRunner.class)
public class SshConnectionTest extends AppTestBase {
    @Before
    public void setUp() throws Exception {
        // An empty answer makes the internet check get a 204.
        answers.put("/check", "");
        StepsKt.internetCheckUrl = startHttp() + "/check";
        StepsKt.sshSocksPort = freePort();
        ssh = startSsh((user, password, session) -> "user".equals(user) && "secret".equals(password));
    }

    private MainActivity connect(String configs) throws Exception {
        cacheConfigs("[" + configs + "]", "[]");
        MainActivity activity = startActivity();
        activity.binding.primaryInput.setText("user");
        activity.binding.secondaryInput.setText("secret");
        activity.binding.startButton.performClick();
        // The job may be null when nothing was started, so the wait treats null as done.
        idleUntil(() -> activity.connectJob == null || activity.connectJob.isCompleted());
        return activity;
    }

    @Test
    public void connectsOverSshAndStops() throws Exception {
        MainActivity activity = connect(sshConfig(1, ssh.getPort(), ""));
        assertTrue(activity.vpnConnected);
        assertTrue(activity.binding.statusText.getText().toString().startsWith("Conectado"));
        assertNotNull(activity.pingResult);
        assertTrue(requests.containsKey("/check"));
        assertTrue(CoreHelpers.session.isConnected());

        new PageInterface(activity).stopConnection();
        assertTrue(activity.binding.statusText.getText().toString().startsWith("Desconectado"));
        assertFalse(activity.connecting);
        assertNull(CoreHelpers.session);
        assertNull(CoreHelpers.socksServer);
        // Opening the SOCKS port must fail with ConnectException after the stop. A successful
        // connect throws the AssertionError, which that catch does not swallow.
        try (Socket s = new Socket("127.0.0.1", StepsKt.sshSocksPort)) {
            throw new AssertionError("SOCKS port still open");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void startButtonDuringTheLoginStopsTheAttempt() throws Exception {
        CountDownLatch login = new CountDownLatch(1), release = new CountDownLatch(1);
        // This server blocks inside the password check until release is counted down and then
        // refuses, which holds the connect job mid-login.
        SshServer held = startSsh((user, password, session) -> {
            login.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            return false;
        });
        try {
            cacheConfigs("[" + sshConfig(1, held.getPort(), "") + "]", "[]");
            MainActivity activity = startActivity();
            activity.binding.primaryInput.setText("user");
            activity.binding.startButton.performClick();
            // Waiting on the login latch makes the second click land while the job is still
            // connecting.
            idleUntil(() -> login.getCount() == 0);
            PageInterface page = new PageInterface(activity);
            assertEquals("CONNECTING", page.getCurrentState());
            assertEquals("PARAR", activity.binding.startButton.getText().toString());
            CoroutineJob job = activity.connectJob;
            activity.binding.startButton.performClick();
            assertTrue(job.isCancelled());
            assertNull(activity.connectJob);
            assertEquals("DISCONNECTED", page.getState());
        } finally {
            // Releasing the latch frees the blocked authenticator thread before the server is
            // stopped.
            release.countDown();
            held.stop(true);
        }
    }

    @Test
    public void wrongPasswordMovesToNextConfig() throws Exception {
        AtomicInteger refused = new AtomicInteger();
        // incrementAndGet() < 0 is false for every attempt, so this server refuses all logins
        // while counting them.
        SshServer other = startSsh((user, password, session) -> refused.incrementAndGet() < 0);
        try {
            // Config 1 points at the refusing server and config 2 at the accepting one, so the
            // flow should fall through to config 2.
            MainActivity activity = connect(sshConfig(1, other.getPort(), "") + "," + sshConfig(2, ssh.getPort(), ""));
            assertTrue(refused.get() > 0);
            assertTrue(activity.vpnConnected);
            assertEquals(2, activity.selectedConfig.id);
        } finally {
            other.stop(true);
        }
    }

    @Test
    public void noConfigShowsToastAndEnds() throws Exception {
        // An empty config string caches [], so there is no config to try.
        MainActivity activity = connect("");
        assertEquals("Nenhuma configuração encontrada", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.connecting);
        assertEquals("INICIAR", activity.binding.startButton.getText().toString());
        assertEquals("Desconectado", activity.binding.statusText.getText().toString());
    }

    private void pickRow(MainActivity activity, int row) {
        new PageInterface(activity).showServers();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's content view holds a list whose first child holds the rows; row is the
        // index among those rows.
        ViewGroup list = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) list.getChildAt(0)).getChildAt(row).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void switchSavesAndReconnectsOnlyWhileConnecting() throws Exception {
        cacheConfigs("[" + sshConfig(1, ssh.getPort(), "") + "," + sshConfig(2, ssh.getPort(), "") + "]", "[]");
        MainActivity activity = startActivity();
        // Picking while idle should only save config 2 and update the label, without starting a
        // job.
        pickRow(activity, 1);
        assertEquals(2, activity.getPrefs().getInt("config_id", -1));
        assertEquals("SSH 2", activity.binding.serverLabel.getText().toString());
        assertNull(activity.connectJob);

        activity.binding.primaryInput.setText("user");
        activity.binding.secondaryInput.setText("secret");
        activity.binding.startButton.performClick();
        idleUntil(() -> activity.connectJob.isCompleted());
        assertEquals(2, activity.selectedConfig.id);
        // Picking again while connected should start a new job for SSH 1; the wait below lets that
        // job finish.
        pickRow(activity, 0);
        idleUntil(() -> activity.connectJob.isCompleted());
        assertTrue(activity.vpnConnected);
        assertEquals("Conectado\nSSH 1", activity.binding.statusText.getText().toString());
    }

    @Test
    public void sniConfigSendsTheNameInTheClientHello() throws Exception {
        // A plain loopback socket accepts the app's connection and reads only the first TLS record
        // it sends, without replying.
        try (ServerSocket front = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<String> hello = CompletableFuture.supplyAsync(() -> {
                try (Socket s = front.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // A TLS record header is 5 bytes: the content type, two version bytes, then a
                    // two-byte big-endian body length.
                    byte[] record = new byte[5];
                    in.readFully(record);
                    // Bytes 3 and 4 form the length; for 0x01 and 0x2c it is 1 << 8 | 44 = 300.
                    byte[] body = new byte[(record[3] & 0xff) << 8 | record[4] & 0xff];
                    in.readFully(body);
                    // ISO-8859-1 maps each byte to one char, so the binary bytes survive for the
                    // contains check.
                    return new String(body, StandardCharsets.ISO_8859_1);
                } catch (Exception e) {
                    // An error comes back as text, so the assertion fails on it instead of waiting
                    // out the timeout.
                    return e.toString();
                }
            });
            // The front never replies, so the connection fails; only the ClientHello it received
            // is checked.
            connect(sshConfig(1, front.getLocalPort(), ",\"sni\":\"front.example\""));
            // server_name list entry: type host_name (0), length 13, the name
            assertTrue(hello.get(10, TimeUnit.SECONDS).contains("\0\0\rfront.example"));
        }
    }
}
