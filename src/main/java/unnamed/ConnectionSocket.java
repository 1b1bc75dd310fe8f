/*
 * Presents an XhttpSession as a Socket: close shuts the session and ignores any failure, and
 * isClosed and isConnected both read the session's closed flag.
 */
package unnamed;

import java.net.Socket;

public final class ConnectionSocket extends Socket {
   public final XhttpSession connection;

   public ConnectionSocket(XhttpSession connection) {
      this.connection = connection;
   }

   @Override
   public final void close() {
      try {
         this.connection.close();
      } catch (Exception e) {
      }

   }

   @Override
   public final boolean isClosed() {
      return this.connection.closed.get();
   }

   @Override
   public final boolean isConnected() {
      return !this.connection.closed.get();
   }
}
