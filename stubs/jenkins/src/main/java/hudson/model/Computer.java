// Stand-in for Jenkins core's hudson.model.Computer: a node's live state and its executors.
package hudson.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Computer {
  private final Node node;
  private final List<Executor> executors = new ArrayList<>();
  private final List<OneOffExecutor> oneOffExecutors = new CopyOnWriteArrayList<>();
  private final Map<Object, Object> systemProperties;
  private volatile boolean offline;

  public Computer(Node node, Map<Object, Object> systemProperties) {
    this.node = node;
    this.systemProperties = systemProperties;
    for (int i = 0; i < node.getNumExecutors(); i++) {
      executors.add(new Executor(this));
    }
  }

  public String getName() {
    return node.getNodeName();
  }

  public String getDisplayName() {
    return getName().isEmpty() ? "Built-In Node" : getName();
  }

  public Node getNode() {
    return node;
  }

  public int getNumExecutors() {
    return executors.size();
  }

  public List<Executor> getExecutors() {
    return executors;
  }

  public List<OneOffExecutor> getOneOffExecutors() {
    return oneOffExecutors;
  }

  public boolean isOffline() {
    return offline;
  }

  public void setOffline(boolean offline) {
    this.offline = offline;
  }

  /** No agent is ever half-connected here. */
  public boolean isConnecting() {
    return false;
  }

  public boolean isIdle() {
    return executors.stream().noneMatch(Executor::isBusy) && oneOffExecutors.stream().noneMatch(Executor::isBusy);
  }

  /**
   * Returns the map given at construction, where Jenkins fetches the live system properties of the
   * node's JVM over its channel.
   */
  public Map<Object, Object> getSystemProperties() throws java.io.IOException, InterruptedException {
    return systemProperties;
  }
}
