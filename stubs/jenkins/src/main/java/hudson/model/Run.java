// Stand-in for Jenkins core's hudson.model.Run: one build of a job, with its log, actions and environment.
package hudson.model;

import hudson.EnvVars;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jenkins.model.Jenkins;

public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {
  private final JobT project;
  private final int number;
  private final long startTime;
  private final EnvVars environment;
  private final List<Action> actions = new CopyOnWriteArrayList<>();
  /**
   * The log lives only in memory, where Jenkins writes it to the build's log file.
   */
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private final PrintStream logStream = new PrintStream(log, true, StandardCharsets.UTF_8);
  private volatile Result result;
  private volatile long duration;
  private volatile long timeInQueue;

  @SuppressWarnings("unchecked")
  protected Run(JobT job, int number, long startTime, EnvVars environment) {
    this.project = job;
    this.number = number;
    this.startTime = startTime;
    this.environment = environment;
    job.addBuild((RunT) this);
  }

  public JobT getParent() {
    return project;
  }

  public int getNumber() {
    return number;
  }

  public Result getResult() {
    return result;
  }

  public void setResult(Result result) {
    this.result = result;
  }

  public long getStartTimeInMillis() {
    return startTime;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  /** Not a member of every run type: the plugin looks it up by name. */
  public long getTimeInQueue() {
    return timeInQueue;
  }

  public void setTimeInQueue(long timeInQueue) {
    this.timeInQueue = timeInQueue;
  }

  public String getFullDisplayName() {
    return project.getFullDisplayName() + " #" + number;
  }

  public EnvVars getEnvironment(TaskListener listener) throws java.io.IOException, InterruptedException {
    // Only JOB_NAME and BUILD_NUMBER are added to the given map, where Jenkins adds many more,
    // such as BUILD_ID and BUILD_TAG.
    EnvVars env = new EnvVars(environment);
    env.put("JOB_NAME", project.getFullName());
    env.put("BUILD_NUMBER", String.valueOf(number));
    return env;
  }

  public void addAction(Action action) {
    actions.add(action);
  }

  public <T extends Action> T getAction(Class<T> type) {
    for (Action a : actions) {
      if (type.isInstance(a)) {
        return type.cast(a);
      }
    }
    return null;
  }

  public List<Cause> getCauses() {
    CauseAction causes = getAction(CauseAction.class);
    return causes == null ? Collections.emptyList() : causes.getCauses();
  }

  /** A listener that writes to this run's log. */
  public TaskListener createListener() {
    return () -> logStream;
  }

  /** The last maxLines lines of the log. */
  public List<String> getLog(int maxLines) throws java.io.IOException {
    String text = log.toString(StandardCharsets.UTF_8);
    if (text.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> lines = Arrays.asList(text.split("\r?\n"));
    return lines.subList(Math.max(0, lines.size() - maxLines), lines.size());
  }

  /** The executor running this build, found on the computers as Jenkins does, or null. */
  public Executor getExecutor() {
    for (Computer c : Jenkins.get().getComputers()) {
      for (Executor e : c.getExecutors()) {
        if (e.getCurrentExecutable() == this) {
          return e;
        }
      }
      for (Executor e : c.getOneOffExecutors()) {
        if (e.getCurrentExecutable() == this) {
          return e;
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return getFullDisplayName();
  }
}
