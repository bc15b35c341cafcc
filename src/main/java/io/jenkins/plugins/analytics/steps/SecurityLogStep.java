/*
 * Defines a pipeline step that reads a report file from the workspace and posts its text, along
 * with the job name, build number and tool label, through HttpSender. The step object only holds
 * the configured path and tool. start hands it to Execution, which runs outside the pipeline
 * thread through SynchronousNonBlockingStepExecution, pulls the workspace, listener and
 * environment from the step context, and writes each outcome to the build log. A missing or blank
 * report, or a failed upload, is logged and the step still completes normally.
 */
package io.jenkins.plugins.analytics.steps;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.model.TaskListener;

import io.jenkins.plugins.analytics.sender.HttpSender;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.jenkinsci.plugins.workflow.steps.StepExecution;
import org.jenkinsci.plugins.workflow.steps.SynchronousNonBlockingStepExecution;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/** Pipeline step that uploads a security report file to Build Butler. */
public class SecurityLogStep extends Step {

  private final String path;
  /**
   * Defaults to "unknown" when the pipeline call omits the tool argument; it ends up in both the
   * payload and the upload log line.
   */
  private String tool = "unknown";

  @DataBoundConstructor
  public SecurityLogStep(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public String getTool() {
    return tool;
  }

  @DataBoundSetter
  public void setTool(String tool) {
    this.tool = tool;
  }

  @Override
  public StepExecution start(StepContext context) {
    return new Execution(this, context);
  }

  private static class Execution extends SynchronousNonBlockingStepExecution<Void> {

    private static final long serialVersionUID = 1L;
    /**
     * Transient fields are not written when the execution is serialized; they are held only in
     * memory for this run.
     */
    private final transient SecurityLogStep step;
    private final transient HttpSender httpSender = new HttpSender();

    Execution(SecurityLogStep step, StepContext context) {
      super(context);
      this.step = step;
    }

    @Override
    protected Void run() throws Exception {
      // FilePath is listed in getRequiredContext, so the step needs an allocated workspace; this
      // check makes a missing one fail loudly instead of throwing a NullPointerException later.
      FilePath workspace = getContext().get(FilePath.class);
      if (workspace == null) {
        throw new IllegalStateException("No workspace available");
      }

      TaskListener listener = getContext().get(TaskListener.class);
      EnvVars env = getContext().get(EnvVars.class);
      PrintStream logger = listener.getLogger();

      FilePath reportFile = workspace.child(step.path);
      if (!reportFile.exists()) {
        logger.println("[build-butler] Security report not found at " + step.path + ", skipping.");
        return null;
      }

      String content = reportFile.readToString();
      if (content == null || content.trim().isEmpty()) {
        logger.println("[build-butler] Security report at " + step.path + " is empty, skipping.");
        return null;
      }

      // A missing BUILD_NUMBER parses as "0", and a non-numeric value such as "abc" falls back to
      // 0 in the catch, so the payload always carries an int.
      String jobName = env.get("JOB_NAME", "unknown");
      int buildNumber;
      try {
        buildNumber = Integer.parseInt(env.get("BUILD_NUMBER", "0"));
      } catch (NumberFormatException e) {
        buildNumber = 0;
      }

      Map<String, Object> payload = new HashMap<>();
      payload.put("jobName", jobName);
      payload.put("buildNumber", buildNumber);
      payload.put("tool", step.tool);
      payload.put("reportContent", content);

      logger.println(
          "[build-butler] Uploading security report ("
              + step.tool
              + ") from "
              + step.path
              + " ("
              + content.length()
              + " chars)");

      // The result only picks the log message; the method returns null either way, so an upload
      // failure never fails the build.
      boolean success = httpSender.sendSecurityReport(payload);
      if (success) {
        logger.println("[build-butler] Security report uploaded successfully.");
      } else {
        logger.println(
            "[build-butler] WARNING: Failed to upload security report (queued for retry).");
      }

      return null;
    }
  }

  @Extension
  public static class DescriptorImpl extends StepDescriptor {

    @Override
    public String getFunctionName() {
      // The name scripts call, as in build_butler_security_log path: 'report.json', tool:
      // 'scanner'.
      return "build_butler_security_log";
    }

    @Override
    public String getDisplayName() {
      return "Upload security report to Build Butler";
    }

    @Override
    public Set<? extends Class<?>> getRequiredContext() {
      // Jenkins supplies these three types to getContext().get in Execution.run.
      Set<Class<?>> ctx = new HashSet<>();
      ctx.add(FilePath.class);
      ctx.add(TaskListener.class);
      ctx.add(EnvVars.class);
      return ctx;
    }
  }
}
