// Stand-in for Jenkins core's hudson.model.Executor: one slot of a computer, busy while it runs something.
package hudson.model;

public class Executor {
  private final Computer owner;
  private volatile Queue.Executable currentExecutable;

  public Executor(Computer owner) {
    this.owner = owner;
  }

  public Computer getOwner() {
    return owner;
  }

  public Queue.Executable getCurrentExecutable() {
    return currentExecutable;
  }

  /** What the executor runs now; null makes it idle. */
  public void setCurrentExecutable(Queue.Executable executable) {
    this.currentExecutable = executable;
  }

  public boolean isBusy() {
    return currentExecutable != null;
  }
}
