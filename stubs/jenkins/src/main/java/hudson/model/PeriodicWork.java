// Stand-in for Jenkins core's hudson.model.PeriodicWork: work that Jenkins runs on a fixed period.
package hudson.model;

import hudson.ExtensionList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import jenkins.util.Timer;

public abstract class PeriodicWork implements Runnable {
  private static final Logger LOGGER = Logger.getLogger(PeriodicWork.class.getName());
  public static final long MIN = 60_000L;
  public static final long HOUR = 60 * MIN;
  public static final long DAY = 24 * HOUR;

  public abstract long getRecurrencePeriod();

  public long getInitialDelay() {
    return getRecurrencePeriod();
  }

  protected abstract void doRun() throws Exception;

  @Override
  public final void run() {
    try {
      doRun();
    } catch (Throwable t) {
      LOGGER.log(Level.SEVERE, "Timer task " + this + " failed", t);
    }
  }

  public static ExtensionList<PeriodicWork> all() {
    return ExtensionList.lookup(PeriodicWork.class);
  }

  /** Schedules every periodic work; Jenkins does this once jobs are loaded. */
  public static void init() {
    for (PeriodicWork p : all()) {
      Timer.get().scheduleAtFixedRate(p, p.getInitialDelay(), p.getRecurrencePeriod(), TimeUnit.MILLISECONDS);
    }
  }
}
