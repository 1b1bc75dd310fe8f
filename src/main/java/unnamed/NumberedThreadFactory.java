package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the worker threads of one server kind with a running number (0: DNS bridge, 1: hotspot
 * proxy, 2: SOCKS5 over SSH). They are daemons so they never keep the process alive.
 */
public final class NumberedThreadFactory implements ThreadFactory {
   private final int kind;
   private final AtomicInteger count = new AtomicInteger();

   public NumberedThreadFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public Thread newThread(Runnable r) {
      String prefix = kind == 0 ? "TcDnsBridge-" : kind == 1 ? "TcHotSpot-" : "TcSocks5-";
      Thread thread = new Thread(r, prefix + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
