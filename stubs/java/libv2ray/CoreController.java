// Stand-in for libv2ray.CoreController of the Xray core's Go library (libv2ray.aar), which no
// registry serves. startLoop listens on the config's first inbound (listen, default 127.0.0.1, and
// port) as a plain SOCKS5 proxy: no authentication, CONNECT only, each target reached directly.
// stopLoop closes the listener and every open connection. No outbound of the config is used.
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Runs a SOCKS5 server on the config's first inbound whatever protocol or settings that inbound
 * declares, unlike the Xray core, which builds each inbound by its declared protocol and sends
 * traffic through the config's outbounds and routing. startLoop binds the listener and starts a
 * daemon accept thread that gives each client its own thread. Every client and target socket is
 * tracked in a shared set so stopLoop can close them.
 */
public final class CoreController {
    private final CoreCallbackHandler handler;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {
        return server != null;
    }

    public synchronized void startLoop(String configJson) throws Exception {
        if (server != null) throw new IllegalStateException("core is already running");
        JSONObject inbound = new JSONObject(configJson).getJSONArray("inbounds").getJSONObject(0);
        ServerSocket ss = new ServerSocket();
        ss.bind(new InetSocketAddress(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port")), 50);
        server = ss;
        Thread t = new Thread(() -> acceptLoop(ss), "CoreLoop");
        t.setDaemon(true);
        t.start();
        if (handler != null) {
            handler.startup();
            handler.onEmitStatus(0, "SOCKS5 inbound on " + ss.getLocalSocketAddress());
        }
    }

    public synchronized void stopLoop() {
        ServerSocket ss = server;
        if (ss == null) return;
        server = null;
        close(ss);
        for (Socket s : sockets) close(s);
        sockets.clear();
        if (handler != null) handler.shutdown();
    }

    private void acceptLoop(ServerSocket ss) {
        while (server == ss) {
            try {
                Socket client = ss.accept();
                sockets.add(client);
                Thread t = new Thread(() -> serve(client), "CoreConn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                break;
            }
        }
    }

    private void serve(Socket client) {
        Socket remote = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) noAuth |= m == 0;
            out.write(new byte[]{5, (byte) (noAuth ? 0 : 0xFF)});
            if (!noAuth) return;
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            byte[] addr = new byte[atyp == 1 ? 4 : atyp == 4 ? 16 : atyp == 3 ? in.readUnsignedByte() : 0];
            if (addr.length == 0) {
                reply(out, 8);
                return;
            }
            in.readFully(addr);
            String host = atyp == 3 ? new String(addr, StandardCharsets.UTF_8) : InetAddress.getByAddress(addr).getHostAddress();
            int port = in.readUnsignedShort();
            if (cmd != 1) {
                reply(out, 7);
                return;
            }
            remote = new Socket();
            sockets.add(remote);
            try {
                remote.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            reply(out, 0);
            Socket target = remote;
            Thread up = new Thread(() -> copy(client, target), "CoreConn-up");
            up.setDaemon(true);
            up.start();
            copy(remote, client);
        } catch (IOException ignored) {
        } finally {
            close(client);
            close(remote);
            sockets.remove(client);
            if (remote != null) sockets.remove(remote);
        }
    }

    private static void reply(OutputStream out, int rep) throws IOException {
        out.write(new byte[]{5, (byte) rep, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies until EOF, then half-closes the target so the other side sees the end too. */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
