// Stand-in for the workflow step API's SynchronousNonBlockingStepExecution: runs run() off the caller's thread.
package org.jenkinsci.plugins.workflow.steps;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SynchronousNonBlockingStepExecution<T> extends StepExecution {
  private static final long serialVersionUID = 1L;
  private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "SynchronousNonBlockingStepExecution");
    t.setDaemon(true);
    return t;
  });

  protected SynchronousNonBlockingStepExecution(StepContext context) {
    super(context);
  }

  protected abstract T run() throws Exception;

  @Override
  public final boolean start() {
    // The Future is discarded: unlike the library, no stop exists to interrupt run().
    POOL.submit(() -> {
      try {
        getContext().onSuccess(run());
      } catch (Throwable t) {
        getContext().onFailure(t);
      }
    });
    return false;
  }
}
