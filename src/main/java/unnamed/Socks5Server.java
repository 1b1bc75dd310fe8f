/*
 * Holds an SSH session, a running flag, a server socket and a cached thread pool for SOCKS5
 * forwarding over direct-TCP/IP channels. relay pipes one client connection both ways through a
 * channel, and readFully reads exact-length handshake fields. close clears the running flag,
 * closes the server socket and interrupts pooled threads.
 */
package unnamed;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Socks5Server implements AutoCloseable {
   public final Session session;
   public final AtomicBoolean running;
   public ServerSocket serverSocket;
   public final ExecutorService executor;

   // Copies channel data to the client here while a second thread pumps the client side into the channel.
   public static void relay(Socket clientSocket, ChannelDirectTCPIP channel, InputStream channelIn, OutputStream channelOut) throws InterruptedException {
      // The client-to-channel copy runs on a daemon thread so it cannot keep the process alive.
      Thread thread = new Thread(new ConnectRunnable(clientSocket, channelOut, channel, 1), "TcSocks5-c2s");
      thread.setDaemon(true);
      thread.start();

      try {
         try {
            byte[] buf = new byte[32768];

            int n;
            // Any read or write error just ends this loop; the finally block then closes both
            // ends.
            while((n = channelIn.read(buf)) != -1) {
               clientSocket.getOutputStream().write(buf, 0, n);
               clientSocket.getOutputStream().flush();
            }
         } catch (Exception ignored) {
         }
      } finally {
         try {
            clientSocket.close();
         } catch (Exception ignored) {
         }

         try {
            channel.disconnect();
         } catch (Exception ignored) {
         }

         // Closing the socket and channel unblocks the other thread; the join waits up to two
         // seconds for it, then returns regardless.
         thread.join(2000L);
      }

   }

   public static void readFully(InputStream in, byte[] buf) throws IOException {
      int off;
      int read;
      // Loops because one read may return fewer bytes than asked; an empty buffer returns at once.
      for(off = 0; off < buf.length; off += read) {
         read = in.read(buf, off, buf.length - off);
         if (read == -1) {
            throw new IOException("EOF inesperado no handshake SOCKS5");
         }
      }

   }

   public Socks5Server(Session session) {
      Checks.checkNotNullParameter(session, "session");
      this.session = session;
      this.running = new AtomicBoolean(false);
      this.executor = Executors.newCachedThreadPool(new NumberedThreadFactory(2));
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
      // shutdownNow interrupts running tasks and discards queued ones.
      this.executor.shutdownNow();
   }
}
