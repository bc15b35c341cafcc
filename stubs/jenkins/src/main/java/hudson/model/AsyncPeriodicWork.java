// Stand-in for Jenkins core's hudson.model.AsyncPeriodicWork: periodic work run on a thread of its own.
package hudson.model;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AsyncPeriodicWork extends PeriodicWork {
  private static final Logger LOGGER = Logger.getLogger(AsyncPeriodicWork.class.getName());
  public final String name;

  protected AsyncPeriodicWork(String name) {
    this.name = name;
  }

  @Override
  public final void doRun() {
    // A new thread starts even while an earlier run is alive, where Jenkins skips that run.
    Thread thread = new Thread(() -> {
      try {
        execute(() -> System.out);
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, name + " failed", e);
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  protected abstract void execute(TaskListener listener) throws java.io.IOException, InterruptedException;
}
