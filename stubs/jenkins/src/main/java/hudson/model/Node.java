// Stand-in for Jenkins core's hudson.model.Node: the built-in node (name "") or an agent.
package hudson.model;

public class Node {
  private final String nodeName;
  private final String labelString;
  private final int numExecutors;

  public Node(String nodeName, String labelString, int numExecutors) {
    this.nodeName = nodeName;
    this.labelString = labelString;
    this.numExecutors = numExecutors;
  }

  public String getNodeName() {
    return nodeName;
  }

  public String getLabelString() {
    return labelString;
  }

  public int getNumExecutors() {
    return numExecutors;
  }
}
