// Stand-in for Jenkins core's jenkins.util.Timer: the shared scheduler of periodic work.
package jenkins.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class Timer {
  private static ScheduledExecutorService executor;

  private Timer() {}

  public static synchronized ScheduledExecutorService get() {
    if (executor == null) {
      // Two threads here; Jenkins's Timer pool has ten.
      executor = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "jenkins.util.Timer");
        t.setDaemon(true);
        return t;
      });
    }
    return executor;
  }

  public static synchronized void shutdown() {
    if (executor != null) {
      executor.shutdownNow();
      executor = null;
    }
  }
}
