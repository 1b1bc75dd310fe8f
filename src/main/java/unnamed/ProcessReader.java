package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Kind 19: reads a child process's output (stderr merged) line by line into AppLog through
 * ProxyTask 5, prefixed with the reading thread's name. Reading also keeps the pipe from filling.
 */
public final class ProcessReader implements Runnable {
   private final int kind;
   private final Process process;

   public ProcessReader(int kind, Process process) {
      Checks.checkNotNullParameter(process, "process");
      this.kind = kind;
      this.process = process;
   }

   @Override
   public void run() {
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
      new ProxyTask(reader, 5, "[" + Thread.currentThread().getName() + "] ").run();
   }
}
