// Stand-in for the DNSTT client: no DNS tunnel. It takes the client's arguments
// (-udp RESOLVER -pubkey KEY DOMAIN LOCALADDR), listens on LOCALADDR and relays each connection
// straight to RESOLVER, which stands for the tunnel's far end (the SSH server).
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DnsttClient {
    public static void main(String[] args) throws Exception {
        String resolver = null;
        String local = args[args.length - 1];
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("-udp")) resolver = args[i + 1];
        }
        String[] far = resolver.split(":");
        String[] near = local.split(":");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(near[1]), 50, InetAddress.getByName(near[0]))) {
            System.out.println("DNSTT stand-in listening on " + local + ", relaying to " + resolver);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> {
                    try (Socket remote = new Socket(far[0], Integer.parseInt(far[1]))) {
                        Thread up = new Thread(() -> copy(client, remote));
                        up.start();
                        copy(remote, client);
                        up.join();
                    } catch (Exception e) {
                        System.out.println("relay failed: " + e.getMessage());
                    } finally {
                        try { client.close(); } catch (Exception ignored) {}
                    }
                }).start();
            }
        }
    }

    static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }
}
