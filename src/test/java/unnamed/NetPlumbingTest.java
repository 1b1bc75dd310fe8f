package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import com.jcraft.jsch.JSch;
import com.renvaro.app.hotspot.HotSpotService;
import com.renvaro.app.qs.RenvaRoTileService;
import com.renvaro.app.vpn.RenvaRoVpnService;
import com.renvaro.app.vpn.engine.XrayEngine;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import libv2ray.CoreController;
import libv2ray.Libv2ray;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 8 (VPN service plumbing), 9 (Xray engine) and 10 (hotspot), all on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetPlumbingTest {
    static final InetAddress LO = InetAddress.getLoopbackAddress();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Runs the server-side helper tasks; shutdownNow in tearDown interrupts any that are still
     * running.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer http;

    @After public void tearDown() {
        pool.shutdownNow();
        if (http != null) http.stop(0);
        // Static fields on the service, reset so that one test's port or running flag never
        // reaches the next test.
        RenvaRoVpnService.socksPort = -1;
        RenvaRoVpnService.running = false;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the system choose a port; the socket is closed right away, so the
        // port is only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0, 1, LO)) { return s.getLocalPort(); }
    }

    /** A listener closed while its thread sits in accept() lingers until that thread wakes. */
    static boolean refused(int port) throws InterruptedException {
        // Tries up to 40 times, 50 ms apart, for about 2 seconds in all. Returns true on the first
        // refused connection, or false if the port is still accepting after every try.
        for (int i = 0; i < 40; i++, Thread.sleep(50)) try (Socket s = new Socket(LO, port)) { } catch (IOException e) { return true; }
        return false;
    }

    /** Sends bytes, then reads until the other side closes. */
    static byte[] ask(Socket s, byte[] req) throws IOException {
        // The socket is closed on return. readAllBytes ends only when the peer closes, or throws
        // once the 8-second timeout passes with no data.
        try (s) {
            s.setSoTimeout(8000);
            s.getOutputStream().write(req);
            return s.getInputStream().readAllBytes();
        }
    }

    static String ask(int port, String req) throws IOException {
        return new String(ask(new Socket(LO, port), req.getBytes()));
    }

    /** An HTTP server answering "hello"; gives its host:port. */
    String startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(LO, 0), 0);
        // The declared length of 5 matches "hello", and closing the exchange ends the response.
        http.createContext("/", ex -> { ex.sendResponseHeaders(200, 5); ex.getResponseBody().write("hello".getBytes()); ex.close(); });
        http.start();
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** One SOCKS5 client (greeting 5,1,0; CONNECT by name): records the asked host:port, serves it from 127.0.0.1:target. */
    static String socksOnce(ServerSocket ss, int target) throws IOException {
        Socket c = ss.accept();
        DataInputStream in = new DataInputStream(c.getInputStream());
        // Three greeting bytes, then four request-header bytes: version, command, reserved and
        // address type.
        byte[] head = new byte[3 + 4];
        in.readFully(head, 0, 3);
        // Answers the greeting with "no authentication" before reading on, because the client
        // waits for this reply before it sends its request.
        c.getOutputStream().write(new byte[]{5, 0});
        in.readFully(head, 3, 4);
        // Requires a one-method greeting offering no authentication, followed by a CONNECT that
        // names its target by domain name (address type 3).
        assertArrayEquals(new byte[]{5, 1, 0, 5, 1, 0, 3}, head);
        // The name is length-prefixed, and the two-byte big-endian port follows it.
        byte[] host = new byte[in.readUnsignedByte()];
        in.readFully(host);
        int port = in.readUnsignedShort();
        // Connects to the given local target whatever host was asked for, so the test controls
        // where the traffic ends up.
        Socket r = new Socket(LO, target);
        c.getOutputStream().write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        new Thread(() -> DnsBridge.pipe(c, r)).start();
        return new String(host) + ":" + port;
    }

    @Test public void dnsBridgeCarriesQueryThroughSocks() throws Exception {
        // Three loopback listeners: the fake SOCKS proxy, the DNS responder, and the listening
        // socket that is handed to the bridge.
        ServerSocket socks = new ServerSocket(0, 5, LO), dns = new ServerSocket(0, 5, LO), listen = new ServerSocket(0, 5, LO);
        Future<String> asked = pool.submit(() -> socksOnce(socks, dns.getLocalPort()));
        pool.submit(() -> { // TCP DNS responder: echoes the query as a response
            Socket s = dns.accept();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] q = new byte[in.readUnsignedShort()];
            in.readFully(q);
            // Sets the top bit of the flags byte at offset 2 so the echo reads as a response. The
            // query's 0x01 there becomes 0x81, which the last assertion checks.
            q[2] |= (byte) 0x80;
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeShort(q.length);
            out.write(q);
            return null;
        });
        // The bridge gets the SOCKS port and an upstream DNS host. The SOCKS request it makes must
        // be for that host at port 53.
        DnsBridge bridge = new DnsBridge(socks.getLocalPort(), "10.9.9.9");
        // The listener and running flag are set by hand; ProxyTask then runs the accept loop on
        // its own thread.
        bridge.serverSocket = listen;
        bridge.running.set(true);
        new Thread(new ProxyTask(bridge, 8, listen)).start();
        // Only two parts of this query matter to the assertions: its first byte, which must come
        // back unchanged, and the flags byte at offset 2.
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1};
        try (Socket c = new Socket(LO, listen.getLocalPort())) {
            c.setSoTimeout(8000);
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            // DNS over TCP frames each message with a two-byte length, and the reply is read back
            // the same way.
            out.writeShort(query.length);
            out.write(query);
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] a = new byte[in.readUnsignedShort()];
            in.readFully(a);
            assertEquals("10.9.9.9:53", asked.get(8, TimeUnit.SECONDS));
            assertEquals(0x12, a[0]);
            assertEquals((byte) 0x81, a[2]);
        }
        // close must close the listener and clear the running flag.
        bridge.close();
        assertTrue(listen.isClosed());
        assertFalse(bridge.running.get());
    }

    @Test public void pdnsdGetsBridgesForFirstTwoServersOnly() throws Exception {
        RenvaRoVpnService svc = Robolectric.buildService(RenvaRoVpnService.class).create().get();
        File bin = new File(tmp.getRoot(), "libpdnsd.so");
        // A shell script stands in for the pdnsd binary and echoes its arguments, so the command
        // line shows up in the log.
        Files.writeString(bin.toPath(), "#!/bin/sh\necho pdnsd-up \"$@\"\n");
        assertTrue(bin.setExecutable(true));
        // The service looks for libpdnsd.so in its native library directory, so that directory is
        // pointed at the temp folder.
        svc.getApplicationInfo().nativeLibraryDir = tmp.getRoot().getPath();
        // With three servers and SOCKS port 1080, only the first two servers get local bridges.
        assertTrue(svc.startPdnsd(Arrays.asList("1.1.1.1", "8.8.8.8", "9.9.9.9"), 1080));
        // Whitespace is stripped so the checks do not depend on how the config is laid out.
        String conf = Files.readString(new File(svc.getFilesDir(), "pdnsd.conf").toPath()).replaceAll("\\s", "");
        assertTrue(conf, conf.contains("label=s1;ip=127.0.0.1;port=10809;") && conf.contains("label=s2;ip=127.0.0.1;port=10810;"));
        assertTrue(conf, conf.contains("label=s3;ip=9.9.9.9;port=53;") && !conf.contains("1.1.1.1"));
        // Each bridge keeps its upstream host and SOCKS port; the second one listens on 10810.
        assertEquals("1.1.1.1", svc.dnsBridge.host);
        assertEquals(10810, svc.secondDnsBridge.serverSocket.getLocalPort());
        assertEquals(1080, svc.secondDnsBridge.port);
        // The script's output reaches AppLog, tagged [Pdnsd], on another thread, so the test polls
        // for up to 50 × 100 ms. The output shows the script was started with "-v9 -c".
        for (int i = 0; i < 50 && !String.valueOf(AppLog.entries).contains("[Pdnsd] pdnsd-up -v9 -c"); i++) Thread.sleep(100);
        assertTrue(String.valueOf(AppLog.entries).contains("[Pdnsd] pdnsd-up -v9 -c"));
        // Stopping the bridges clears both fields.
        svc.stopDnsBridges();
        assertNull(svc.dnsBridge);
        assertNull(svc.secondDnsBridge);
    }

    @Test public void vpnStopActionStopsService() {
        ServiceController<RenvaRoVpnService> sc = Robolectric.buildService(RenvaRoVpnService.class, new Intent("com.renvaro.app.VPN_STOP")).create();
        // Set beforehand so the assertion shows that the stop action clears the flag.
        RenvaRoVpnService.running = true;
        sc.startCommand(0, 1);
        assertFalse(RenvaRoVpnService.running);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    }

    @Test public void tileStateFollowsVpn() {
        RenvaRoTileService tile = Robolectric.setupService(RenvaRoTileService.class);
        RenvaRoVpnService.running = true;
        // onStartListening reads the service's static running flag into the tile state each time
        // it is called.
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        RenvaRoVpnService.running = false;
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test public void hotspotForwardsConnectAndGetThroughSocks() throws Exception {
        String target = startHttp();
        CoreController core = Libv2ray.newCoreController(new CoreCallbackHandler(22));
        RenvaRoVpnService.socksPort = freePort();
        core.startLoop("{\"inbounds\":[{\"listen\":\"127.0.0.1\",\"port\":" + RenvaRoVpnService.socksPort + "}]}");
        int port = freePort();
        // The listening port for the hotspot comes from the "port" extra.
        ServiceController<HotSpotService> sc = Robolectric.buildService(HotSpotService.class, new Intent().putExtra("port", port)).create().startCommand(0, 1);
        assertTrue(HotSpotService.running);
        Context ctx = RuntimeEnvironment.getApplication();
        // Starting the hotspot registers its notification channel.
        assertNotNull(ctx.getSystemService(NotificationManager.class).getNotificationChannel(NotificationHelper.HOTSPOT_CHANNEL));
        // A plain proxy GET with an absolute URI; the proxy relays the server's full response,
        // which ends in the body.
        String get = ask(port, "GET http://" + target + "/x HTTP/1.1\r\nHost: " + target + "\r\nConnection: close\r\n\r\n");
        assertTrue(get, get.startsWith("HTTP/1.1 200") && get.endsWith("hello"));
        // The CONNECT and the tunnelled GET go out in one write. The proxy answers "200 OK" with a
        // Proxy-Agent header, and the tunnel then carries the server's reply.
        String conn = ask(port, "CONNECT " + target + " HTTP/1.1\r\n\r\nGET /x HTTP/1.1\r\nHost: " + target + "\r\nConnection: close\r\n\r\n");
        assertTrue(conn, conn.startsWith("HTTP/1.1 200 OK\r\nProxy-Agent") && conn.endsWith("hello"));
        // The stop action arrives as a second start command on the same service.
        sc.withIntent(new Intent("com.renvaro.app.HOTSPOT_STOP")).startCommand(0, 2);
        assertFalse(HotSpotService.running);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        // refused keeps polling because the closed listener can keep accepting for a short time.
        assertTrue(refused(port));
        // Stops the core so its inbound port is released.
        core.stopLoop();
    }

    @Test public void hotspotOnTakenPortStops() throws Exception {
        // Holding the port makes the hotspot's bind fail; the service stays not running, keeps no
        // proxy server and stops itself.
        try (ServerSocket taken = new ServerSocket(0, 5, LO)) {
            ServiceController<HotSpotService> sc = Robolectric.buildService(HotSpotService.class,
                    new Intent().putExtra("port", taken.getLocalPort())).create().startCommand(0, 1);
            assertFalse(HotSpotService.running);
            assertNull(sc.get().proxyServer);
            assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        }
    }

    @Test public void badRequestLineClosesClient() throws Exception {
        ProxyServer ps = new ProxyServer("127.0.0.1", () -> 1);
        int port = freePort();
        // bind returns true once the port is bound.
        assertTrue(ps.bind(port));
        // An unparsable request line gets no bytes at all: the connection is just closed, so the
        // reply is empty.
        assertEquals("", ask(port, "NONSENSE\r\n\r\n"));
        ps.close();
        // close also clears the serverSocket field.
        assertNull(ps.serverSocket);
    }

    @Test public void xrayEngineOpensSocksInboundOrStopsCleanly() throws Exception {
        RenvaRoVpnService svc = Robolectric.buildService(RenvaRoVpnService.class).create().get();
        // A start on port 10808 reports success. After stopXray, the result reports failure and
        // carries an error.
        assertTrue(CoroutineConstants.startXray(svc, "{\"inbounds\":[{\"port\":10808}]}", "uuid", List.of("1.1.1.1")));
        assertTrue(CoroutineConstants.readXrayResult().success);
        CoroutineConstants.stopXray();
        XrayResult stopped = CoroutineConstants.readXrayResult();
        assertFalse(stopped.success);
        assertNotNull(stopped.error);
        int other = freePort();
        XrayEngine engine = CoroutineConstants.engine;
        assertFalse(engine.start(svc, "{\"inbounds\":[{\"port\":" + other + "}]}")); // 10808 never opens
        assertFalse(engine.isRunning());
        // The failed start leaves nothing listening on the port named in its config.
        assertTrue(refused(other));
    }

    @Test public void socks5ServerRepliesToUnsupportedRequests() throws Exception {
        // The session is created but never connected.
        Socks5Server srv = new Socks5Server(new JSch().getSession("u", "127.0.0.1", 22));
        srv.serverSocket = new ServerSocket(0, 5, LO);
        srv.running.set(true);
        new Thread(new ProxyTask(srv, 13, srv.serverSocket)).start();
        int port = srv.serverSocket.getLocalPort();
        // Every reply starts by accepting the no-authentication greeting (5, 0). It ends with a
        // reserved zero, address type 1, and an all-zero IPv4 address and port.
        byte[] ok = {5, 0}, tail = {0, 1, 0, 0, 0, 0, 0, 0};
        // Command 2 is not CONNECT, so the server replies with code 7.
        assertArrayEquals(join(ok, new byte[]{5, 7}, tail), ask(new Socket(LO, port), new byte[]{5, 1, 0, 5, 2, 0, 1}));
        // Address type 9 is unknown, so the server replies with code 8.
        assertArrayEquals(join(ok, new byte[]{5, 8}, tail), ask(new Socket(LO, port), new byte[]{5, 1, 0, 5, 1, 0, 9}));
        // session not connected: the channel cannot open, a general failure
        assertArrayEquals(join(ok, new byte[]{5, 1}, tail), ask(new Socket(LO, port), new byte[]{5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, 0, 80}));
        srv.close();
    }

    /**
     * Concatenates the arrays in the order given.
     */
    static byte[] join(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }
}
