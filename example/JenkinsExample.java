// Plays Jenkins' part for the analytics plugin: starts the stand-in Jenkins on a home folder, adds
// agents and queue items, submits the settings, plays the builds of builds.json, runs the periodic
// work, stays up a while, then shuts down.
// Usage: java -cp "target/classes:$(cat target/classpath.txt)" example/JenkinsExample.java <home> <settings.json|-> <builds.json> <seconds>

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.model.AdministrativeMonitor;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Node;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.PeriodicWork;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.StringParameterValue;
import hudson.model.TaskListener;
import hudson.model.User;
import hudson.model.listeners.RunListener;
import hudson.scm.ChangeLogSet;
import hudson.tasks.junit.CaseResult;
import hudson.tasks.junit.SuiteResult;
import hudson.tasks.junit.TestResult;
import hudson.tasks.junit.TestResultAction;
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration;
import io.jenkins.plugins.pipelinegraphview.utils.PipelineStage;
import io.jenkins.plugins.pipelinegraphview.utils.PipelineState;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;
import net.sf.json.JSONObject;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;

/**
 * Runs the whole scenario from one `main`: it starts Jenkins on the given home, adds nodes and
 * queue items, applies the settings, plays each build through the run listeners, and runs the
 * periodic work. Static helpers read JSON keys with defaults, so any key can be left out of
 * builds.json.
 */
public class JenkinsExample {
  /**
   * Keeps one job per full name, so builds and queue items that name the same job share one
   * `WorkflowJob`, which is put into Jenkins only on first use.
   */
  private static final Map<String, WorkflowJob> JOBS = new LinkedHashMap<>();

  /**
   * Arguments are home, settings file or "-", builds file and seconds to stay up. Any other count
   * prints the usage and exits with status 2.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 4) {
      System.err.println("usage: JenkinsExample <home> <settings.json|-> <builds.json> <seconds>");
      System.exit(2);
    }
    File home = new File(args[0]);
    // The builds file is read and parsed before Jenkins starts, so a missing file or one whose top
    // level is not a JSON object fails before anything else runs.
    JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[2]))).getAsJsonObject();

    // 1. Start Jenkins: it finds the plugin's extensions and runs its initializers.
    Jenkins jenkins = new Jenkins(home, "http://localhost:8080/jenkins/");
    System.out.println("Extensions:");
    // Lists the class of every extension Jenkins found, which shows whether the plugin's
    // extensions were picked up.
    for (Object e : jenkins.getExtensionList(Object.class)) {
      System.out.println("  " + e.getClass().getName());
    }

    // 2. The built-in node, the agents and the queue.
    jenkins.addComputer(new Computer(new Node("", "built-in", 2), Map.of("os.name", System.getProperty("os.name"))));
    // Each agent takes its name from "name" and defaults to no labels, 1 executor and os "Linux".
    for (JsonElement el : array(data, "agents")) {
      JsonObject a = el.getAsJsonObject();
      Computer c = new Computer(new Node(str(a, "name", null), str(a, "labels", ""), (int) num(a, "executors", 1)),
          Map.of("os.name", str(a, "os", "Linux")));
      // An agent is offline only when "offline" is present and true.
      c.setOffline(a.has("offline") && a.get("offline").getAsBoolean());
      jenkins.addComputer(c);
    }
    for (JsonElement el : array(data, "queue")) {
      JsonObject q = el.getAsJsonObject();
      // The item is dated "waitingSeconds" back from now; for example 90 gives 90_000 ms before
      // the current time.
      long since = System.currentTimeMillis() - num(q, "waitingSeconds", 0) * 1000;
      // The queued job is created through `job` if no build or earlier item named it, and the id
      // defaults to 1.
      jenkins.getQueue().add(new Queue.Item(num(q, "id", 1), job(str(q, "job", null)), since, str(q, "why", null)));
    }

    // 3. Submit the settings, as the global configuration page does.
    if (!args[1].equals("-")) {
      JSONObject json = JSONObject.fromObject(Files.readString(Path.of(args[1])));
      // Every global configuration receives the whole settings object with a null request, and the
      // value its `configure` returns is printed.
      for (GlobalConfiguration g : GlobalConfiguration.all()) {
        System.out.println("Configure " + g.getClass().getName() + ": " + g.configure(null, json));
      }
    }
    MetricsGlobalConfiguration config = MetricsGlobalConfiguration.get();
    // Only whether the API key is non-empty is printed, never the key itself.
    System.out.println("Settings: backendUrl=" + config.getBackendUrl() + " apiKeyName=" + config.getApiKeyName()
        + " apiKey set=" + !config.getApiKey().isEmpty() + " jobPatterns=" + config.getJobPatterns()
        + " excludeJobPatterns=" + config.getExcludeJobPatterns() + " batchSize=" + config.getBatchSize()
        + " flushIntervalSeconds=" + config.getFlushIntervalSeconds() + " enabled=" + config.getEnabled()
        + " sendBuildLogs=" + config.getSendBuildLogs() + " analyticsEnabled=" + config.getAnalyticsEnabled()
        + "\n  email: enabled=" + config.getEmailEnabled() + " smtp=" + config.getSmtpHost() + ":" + config.getSmtpPort()
        + " user=" + config.getSmtpUsername() + " from=" + config.getSmtpFrom() + " tls=" + config.getSmtpUseTls()
        + " ssl=" + config.getSmtpUseSsl() + " recipients=" + config.getEmailRecipients());

    // 4. The builds.
    for (JsonElement el : array(data, "builds")) {
      // Builds are played in file order, and each one finishes completely before the next starts.
      play(jenkins, home, el.getAsJsonObject());
    }

    // 5. Each periodic work once.
    for (PeriodicWork w : PeriodicWork.all()) {
      System.out.println("Periodic work " + w.getClass().getName());
      // Each periodic work is run once now instead of waiting for its recurrence period.
      w.run();
    }

    // 6. Stay up while the plugin's timers fire, then shut down.
    System.out.println("Staying up " + args[3] + " s");
    // The seconds argument must be a whole number; for example 30 sleeps 30_000 ms, during which
    // the plugin's timers can fire.
    Thread.sleep(Long.parseLong(args[3]) * 1000);
    System.out.println("Active administrative monitors:");
    for (AdministrativeMonitor m : AdministrativeMonitor.all()) {
      // Only activated monitors are listed, for example the quota monitor after the backend has
      // reported the quota as exceeded.
      if (m.isActivated()) {
        System.out.println("  " + m.getDisplayName());
      }
    }
    jenkins.cleanUp();
    System.out.println("Stopped");
    // Exiting explicitly ends the JVM even if non-daemon threads started during the run are still
    // alive.
    System.exit(0);
  }

  /** Plays one build in the order Jenkins does: started, the steps, completed, finalized. */
  static void play(Jenkins jenkins, File home, JsonObject b) throws Exception {
    WorkflowJob job = job(str(b, "job", null));
    EnvVars env = new EnvVars();
    // Every environment value is read as a string.
    object(b, "environment").entrySet().forEach(e -> env.put(e.getKey(), e.getValue().getAsString()));
    // The start is "startedMinutesAgo" minutes before now; for example 5 moves it 300_000 ms back.
    long start = System.currentTimeMillis() - num(b, "startedMinutesAgo", 0) * 60_000;
    // The build number defaults to 1 when "number" is missing.
    WorkflowRun run = new WorkflowRun(job, (int) num(b, "number", 1), start, env);
    System.out.println("Build " + run.getFullDisplayName());
    run.setTimeInQueue(num(b, "queueMillis", 0));
    // A parameters action is added only when the key exists, and each entry becomes a string
    // parameter.
    if (b.has("parameters")) {
      List<ParameterValue> params = new ArrayList<>();
      object(b, "parameters").entrySet().forEach(e -> params.add(new StringParameterValue(e.getKey(), e.getValue().getAsString())));
      run.addAction(new ParametersAction(params));
    }
    String cause = str(b, "cause", null);
    if (cause != null) {
      // The cause's short description is exactly the given text, and a build without "cause" gets
      // no cause action.
      run.addAction(new CauseAction(new Cause() {
        @Override public String getShortDescription() { return cause; }
      }));
    }

    // The build occupies an idle executor of its node while it runs.
    Executor executor = Arrays.stream(jenkins.getComputers()).filter(c -> c.getName().equals(str(b, "node", "")))
        .flatMap(c -> c.getExecutors().stream()).filter(e -> !e.isBusy()).findFirst().orElse(null);
    // There is no executor when no computer has the build's node name or all of its executors are
    // busy; the build then runs without one.
    if (executor != null) {
      // The executor is set before the start event, so listeners that look up the run's executor,
      // as `NodeInfoCollector` does, see the node.
      executor.setCurrentExecutable(run);
    }
    TaskListener listener = run.createListener();
    // Listeners learn of the start before any log line is written, so the log lines below are
    // written during the build.
    RunListener.fireStarted(run, listener);

    for (JsonElement line : array(b, "log")) {
      listener.getLogger().println(line.getAsString());
    }
    // Each element of "changeSets" is itself an array of commits and becomes one change log set.
    for (JsonElement set : array(b, "changeSets")) {
      List<ChangeLogSet.Entry> entries = new ArrayList<>();
      for (JsonElement el : set.getAsJsonArray()) {
        JsonObject c = el.getAsJsonObject();
        List<String> paths = new ArrayList<>();
        array(c, "paths").forEach(p -> paths.add(p.getAsString()));
        // The timestamp is ISO-8601 text; without one the time is -1, which `ChangeSetCollector`
        // reports as no timestamp.
        long time = c.has("timestamp") ? Instant.parse(str(c, "timestamp", null)).toEpochMilli() : -1;
        entries.add(new ChangeLogSet.Entry(str(c, "commitId", null), User.getById(str(c, "author", null), true),
            str(c, "message", null), time, paths));
      }
      run.getChangeSets().add(new ChangeLogSet<>(entries));
    }
    if (b.has("testSuites")) {
      List<SuiteResult> suites = new ArrayList<>();
      for (JsonElement el : array(b, "testSuites")) {
        JsonObject s = el.getAsJsonObject();
        List<CaseResult> cases = new ArrayList<>();
        for (JsonElement ce : array(s, "cases")) {
          JsonObject c = ce.getAsJsonObject();
          // The status must name a `CaseResult.Status` constant, or `valueOf` throws. Durations
          // here are seconds as floats, so 1.5 later becomes 1500 ms in `TestDataCollector`.
          cases.add(new CaseResult(str(c, "className", null), str(c, "name", null), (float) dbl(c, "duration"),
              CaseResult.Status.valueOf(str(c, "status", "PASSED")), str(c, "errorDetails", null), str(c, "errorStackTrace", null)));
        }
        suites.add(new SuiteResult(str(s, "name", null), (float) dbl(s, "duration"), cases));
      }
      run.addAction(new TestResultAction(new TestResult(suites)));
    }
    // Stages are added as a tree, with children nested under their stage.
    run.getStages().addAll(stages(array(b, "stages")));
    if (b.has("securityReport")) {
      // The security step runs before the result is set, so its log output is part of the build.
      securityStep(home, run, listener, object(b, "securityReport"));
    }

    // The result is "SUCCESS" when "result" is missing.
    run.setResult(Result.fromString(str(b, "result", "SUCCESS")));
    run.setDuration(num(b, "durationMillis", 0));
    // Completion is fired first, then the executor is freed, then finalization is fired, so the
    // run holds its executor during the completed event and an agent snapshot taken after
    // finalization shows the node idle.
    RunListener.fireCompleted(run, listener);
    if (executor != null) {
      executor.setCurrentExecutable(null);
    }
    RunListener.fireFinalized(run);
    // Prints up to 1000 lines of the run's log, each indented under the build.
    for (String line : run.getLog(1000)) {
      System.out.println("  | " + line);
    }
  }

  /** Runs the security report step as a pipeline would, and waits for it to report its end. */
  static void securityStep(File home, WorkflowRun run, TaskListener listener, JsonObject r) throws Exception {
    // The workspace is home/workspace/ followed by the job's full name; for example job folder/app
    // uses home/workspace/folder/app.
    File workspace = new File(home, "workspace/" + run.getParent().getFullName());
    String path = str(r, "path", null);
    // The report file is written only when "content" is given; otherwise the step reads whatever
    // already exists at the path.
    if (r.has("content")) {
      File report = new File(workspace, path);
      report.getParentFile().mkdirs();
      Files.writeString(report.toPath(), str(r, "content", ""));
    }
    StepDescriptor descriptor = StepDescriptor.byFunctionName(str(r, "step", null));
    // An unknown step name is printed and skipped, and the build still completes.
    if (descriptor == null) {
      System.out.println("  no step named " + str(r, "step", null));
      return;
    }
    // A mutable copy, because the optional tool is added after `Map.of` builds the map.
    Map<String, Object> arguments = new HashMap<>(Map.of("path", path));
    if (r.has("tool")) { // without it the step keeps its default tool
      arguments.put("tool", str(r, "tool", null));
    }
    // Completed by the context's success or failure callback, so the wait below ends when the step
    // reports its end.
    CompletableFuture<Object> end = new CompletableFuture<>();
    StepContext context = new StepContext() {
      @Override
      public <T> T get(Class<T> key) throws java.io.IOException, InterruptedException {
        // The step gets the workspace, the build listener and the run's environment; any other key
        // yields null.
        Object value = key == FilePath.class ? new FilePath(workspace) : key == TaskListener.class ? listener
            : key == EnvVars.class ? run.getEnvironment(listener) : null;
        return key.cast(value);
      }

      @Override
      public void onSuccess(Object result) {
        end.complete(result);
      }

      @Override
      public void onFailure(Throwable t) {
        end.completeExceptionally(t);
      }
    };
    try {
      // Builds the step from the arguments, creates its execution for this context and starts it.
      descriptor.newInstance(arguments).start(context).start();
      // Waits at most 60 s. A timeout, a step failure or an interrupt all land in the catch below,
      // so the build still goes on to complete.
      end.get(60, TimeUnit.SECONDS);
      System.out.println("  step " + descriptor.getFunctionName() + " succeeded");
    } catch (Exception e) {
      System.out.println("  step " + descriptor.getFunctionName() + " failed: " + e);
    }
  }

  /**
   * Reads stages recursively; each stage defaults to state SUCCESS and 0 ms, and its "children"
   * become its nested stages.
   */
  static List<PipelineStage> stages(JsonArray json) {
    List<PipelineStage> stages = new ArrayList<>();
    for (JsonElement el : json) {
      JsonObject s = el.getAsJsonObject();
      stages.add(new PipelineStage(str(s, "name", null), PipelineState.valueOf(str(s, "state", "SUCCESS")),
          num(s, "durationMillis", 0), stages(array(s, "children"))));
    }
    return stages;
  }

  /** The job of that full name, put into Jenkins once. */
  static WorkflowJob job(String fullName) {
    // Jenkins must already be started, because `Jenkins.get()` is used when a name is first seen.
    return JOBS.computeIfAbsent(fullName, n -> {
      WorkflowJob job = new WorkflowJob(n);
      Jenkins.get().putItem(job);
      return job;
    });
  }

  static JsonArray array(JsonObject o, String key) {
    return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
  }

  static JsonObject object(JsonObject o, String key) {
    return o.has(key) ? o.getAsJsonObject(key) : new JsonObject();
  }

  static String str(JsonObject o, String key, String def) {
    // A key whose value is JSON null counts as missing and gives the default.
    return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
  }

  static long num(JsonObject o, String key, long def) {
    return o.has(key) ? o.get(key).getAsLong() : def;
  }

  static double dbl(JsonObject o, String key) {
    // A missing duration reads as 0.
    return o.has(key) ? o.get(key).getAsDouble() : 0;
  }
}
