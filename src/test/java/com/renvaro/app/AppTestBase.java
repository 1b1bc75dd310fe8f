package com.renvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.CoreHelpers;

/** Local servers on 127.0.0.1 and the waits the app's tests share. */
public abstract class AppTestBase {
    protected HttpServer http;
    /**
     * answers maps a request path to the response body; requests maps a path to the raw query
     * followed by the body of the latest request to it. They are concurrent maps because server
     * threads write them while the test thread reads them.
     */
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    protected final Map<String, String> requests = new ConcurrentHashMap<>();
    protected SshServer ssh;

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static MainActivity startActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds; between checks the thread sleeps 20 ms so background threads
        // can post work for the next idle.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            Thread.sleep(20);
        }
    }

    protected static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return, so the port is
        // only free at that moment, not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** An HTTP server answering each path with answers' text (404 when absent); requests keeps what came. */
    protected String startHttp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // A second request to the same path replaces the first entry.
            requests.put(path, (query == null ? "" : query) + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = answers.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // The status is 404 when there is no answer, 204 for an empty answer and 200
            // otherwise; a length of -1 sends no body. For example, answers /check = "" gives a
            // 204 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : bytes.length == 0 ? 204 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** An SSH server with password login and TCP forwarding; gives its port. */
    protected static SshServer startSsh(PasswordAuthenticator auth) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator(auth);
        // Accepts every forwarding request so the app's client can open TCP forwards through this
        // server.
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
        return server;
    }

    protected static void cacheConfigs(String config, String category) {
        // The config JSON is stored as Base64 without line breaks and the category JSON as plain
        // text; has marks the cache as present.
        app().getSharedPreferences("tc_cache", 0).edit().putBoolean("has", true)
                .putString("config", Base64.encodeToString(config.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .putString("category", category).commit();
    }

    protected static String sshConfig(int id, int port, String extra) {
        // extra is inserted just before the closing brace, so it must be empty or start with a
        // comma. The port is a JSON string inside overrides: sshConfig(1, 22, "") gives
        // {"id":1,"name":"SSH 1",...,"port":"22"}}.
        return "{\"id\":" + id + ",\"name\":\"SSH " + id + "\",\"protocol\":\"SSH\",\"overrides\":{\"host\":\"127.0.0.1\",\"port\":\""
                + port + "\"}" + extra + "}";
    }

    /** The VPN permission is given, unless a test asks for the dialog. */
    @Before
    public void allowVpn() {
        ShadowVpnService.setPrepareResult(null);
    }

    @After
    public void stopServers() throws Exception {
        CoreHelpers.resetTunnelState();
        if (http != null) http.stop(0);
        if (ssh != null) ssh.stop(true);
    }
}
