// Stand-in for Jenkins core's hudson.model.listeners.RunListener: told of each run's start, completion and finalization.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.model.Run;
import hudson.model.TaskListener;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class RunListener<R extends Run> {
  private static final Logger LOGGER = Logger.getLogger(RunListener.class.getName());

  public void onStarted(R r, TaskListener listener) {}

  public void onCompleted(R r, TaskListener listener) {}

  public void onFinalized(R r) {}

  public static ExtensionList<RunListener> all() {
    return ExtensionList.lookup(RunListener.class);
  }

  public static void fireStarted(Run r, TaskListener listener) {
    // Each listener is called whatever run type it declares, where Jenkins skips listeners whose
    // type the run does not match.
    for (RunListener l : all()) {
      try {
        l.onStarted(r, listener);
      } catch (Throwable e) {
        LOGGER.log(Level.WARNING, "RunListener failed", e);
      }
    }
  }

  public static void fireCompleted(Run r, TaskListener listener) {
    for (RunListener l : all()) {
      try {
        l.onCompleted(r, listener);
      } catch (Throwable e) {
        LOGGER.log(Level.WARNING, "RunListener failed", e);
      }
    }
  }

  public static void fireFinalized(Run r) {
    for (RunListener l : all()) {
      try {
        l.onFinalized(r);
      } catch (Throwable e) {
        LOGGER.log(Level.WARNING, "RunListener failed", e);
      }
    }
  }
}
