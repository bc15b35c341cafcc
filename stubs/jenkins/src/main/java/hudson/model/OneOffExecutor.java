// Stand-in for Jenkins core's hudson.model.OneOffExecutor: the executor of a flyweight task.
package hudson.model;

public class OneOffExecutor extends Executor {
  public OneOffExecutor(Computer owner) {
    super(owner);
  }
}
