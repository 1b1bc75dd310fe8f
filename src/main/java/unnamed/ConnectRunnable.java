package unnamed;

import com.jcraft.jsch.ChannelDirectTCPIP;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Kind 1: pumps the SOCKS client's bytes into the SSH channel (Socks5Server.relay's client-to-server
 * side). At the client's EOF the channel's output is closed, which sends the channel EOF.
 */
public final class ConnectRunnable implements Runnable {
   private final Socket clientSocket;
   private final OutputStream channelOut;
   private final ChannelDirectTCPIP channel;
   private final int kind;

   public ConnectRunnable(Socket clientSocket, OutputStream channelOut, ChannelDirectTCPIP channel, int kind) {
      this.clientSocket = clientSocket;
      this.channelOut = channelOut;
      this.channel = channel;
      this.kind = kind;
   }

   @Override
   public void run() {
      try {
         InputStream in = clientSocket.getInputStream();
         byte[] buf = new byte[32768];
         int n;
         while (channel.isConnected() && (n = in.read(buf)) != -1) {
            channelOut.write(buf, 0, n);
            channelOut.flush();
         }
      } catch (Exception ignored) {
      } finally {
         try {
            channelOut.close();
         } catch (Exception ignored) {
         }
      }
   }
}
