package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Local TCP port for pdnsd that carries each DNS connection to host:53 through the SOCKS5 port
 * (accept loop ProxyTask 8, one connection ProxyTask 9).
 */
public final class DnsBridge implements AutoCloseable {
   public final int port;
   public final String host;
   public volatile ServerSocket serverSocket;
   public final AtomicBoolean running = new AtomicBoolean(false);
   public final ExecutorService executor = Executors.newCachedThreadPool(new NumberedThreadFactory(0));

   public DnsBridge(int socksPort, String host) {
      Checks.checkNotNullParameter(host, "host");
      this.port = socksPort;
      this.host = host;
   }

   public static void readFully(InputStream in, byte[] buf) throws IOException {
      Socks5Server.readFully(in, buf);
   }

   /** Copies both ways until one side ends; this thread carries b to a. */
   public static void pipe(Socket a, Socket b) {
      Thread thread = new Thread(new ProxyTask(a, 10, b), "TcDnsBridge-pipe");
      thread.setDaemon(true);
      thread.start();
      new ProxyTask(b, 10, a).run();
   }

   @Override
   public void close() {
      this.running.set(false);
      try {
         ServerSocket socket = this.serverSocket;
         if (socket != null) {
            socket.close();
         }
      } catch (Exception ignored) {
      }
      this.serverSocket = null;
      this.executor.shutdownNow();
   }
}
