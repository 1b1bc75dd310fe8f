package com.renvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CoreHelpers;
import unnamed.PageInterface;
import unnamed.StepsKt;

@RunWith(RobolectricTestRunner.class)
public class SshConnectionTest extends AppTestBase {
    @Before
    public void setUp() throws Exception {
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
        try (Socket s = new Socket("127.0.0.1", StepsKt.sshSocksPort)) {
            throw new AssertionError("SOCKS port still open");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void wrongPasswordMovesToNextConfig() throws Exception {
        AtomicInteger refused = new AtomicInteger();
        SshServer other = startSsh((user, password, session) -> refused.incrementAndGet() < 0);
        try {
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
        MainActivity activity = connect("");
        assertEquals("Nenhuma configuração encontrada", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.connecting);
        assertEquals("INICIAR", activity.binding.startButton.getText().toString());
    }

    private void pickRow(MainActivity activity, int row) {
        new PageInterface(activity).showServers();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup list = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) list.getChildAt(0)).getChildAt(row).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void switchSavesAndReconnectsOnlyWhileConnecting() throws Exception {
        cacheConfigs("[" + sshConfig(1, ssh.getPort(), "") + "," + sshConfig(2, ssh.getPort(), "") + "]", "[]");
        MainActivity activity = startActivity();
        pickRow(activity, 1);
        assertEquals(2, activity.getPrefs().getInt("config_id", -1));
        assertEquals("SSH 2", activity.binding.serverLabel.getText().toString());
        assertNull(activity.connectJob);

        activity.connecting = true;
        activity.binding.primaryInput.setText("user");
        activity.binding.secondaryInput.setText("secret");
        pickRow(activity, 0);
        assertNotNull(activity.connectJob);
        idleUntil(() -> activity.connectJob.isCompleted());
        assertTrue(activity.vpnConnected);
    }

    @Test
    public void sniConfigReachesSshThroughTls() throws Exception {
        File store = File.createTempFile("front", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "front",
                "-keyalg", "RSA", "-dname", "CN=front", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket front = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        SSLParameters params = front.getSSLParameters();
        // A handshake that names another server fails here.
        params.setSNIMatchers(List.of(SNIHostName.createSNIMatcher("front\\.example")));
        front.setSSLParameters(params);
        Thread relay = new Thread(() -> {
            try (SSLSocket client = (SSLSocket) front.accept(); Socket server = new Socket("127.0.0.1", ssh.getPort())) {
                Thread up = new Thread(() -> copy(client, server));
                up.start();
                copy(server, client);
            } catch (Exception ignored) {
            }
        });
        relay.setDaemon(true);
        relay.start();
        try {
            MainActivity activity = connect(sshConfig(1, front.getLocalPort(), ",\"sni\":\"front.example\""));
            assertTrue(activity.vpnConnected);
        } finally {
            front.close();
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }
}
