// Stand-in for Jenkins core's hudson.model.TaskListener: where a task writes its log.
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {
  PrintStream getLogger();
}
