package io.jenkins.plugins.analytics;

import hudson.ExtensionList;
import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.init.Terminator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AnalyticsPluginLifecycleExtension {

  private static final Logger LOGGER =
      Logger.getLogger(AnalyticsPluginLifecycleExtension.class.getName());

  /**
   * Starts the PostHog log drain once jobs are loaded. A failure is logged as a warning and does
   * not stop Jenkins from starting.
   */
  @Initializer(after = InitMilestone.JOB_LOADED)
  public static void onStartup() {
    try {
      PostHogLogDrain.INSTANCE.start();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Jenkins Analytics: failed to start log drain", e);
    }
  }

  /**
   * Shuts down the log drain, then flushes the build listener and agent telemetry event queues.
   * Failures are logged as warnings.
   */
  @Terminator
  public static void onShutdown() {
    LOGGER.info("Jenkins Analytics: shutting down and flushing event queues...");
    try {
      // Each stage has its own try block, so a failing drain shutdown does not prevent the event
      // queues from being flushed.
      PostHogLogDrain.INSTANCE.shutdown();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Jenkins Analytics: failed to shutdown log drain", e);
    }
    try {
      BuildRunListenerExtension listenerExtension =
          ExtensionList.lookupSingleton(BuildRunListenerExtension.class);
      if (listenerExtension != null) {
        listenerExtension.shutdown();
        LOGGER.info("Jenkins Analytics: listener flushed.");
      }
      // This shares a try block with the listener flush, so an exception there skips the agent
      // telemetry flush.
      AgentTelemetryWorkExtension agentWork = ExtensionList.lookupSingleton(AgentTelemetryWorkExtension.class);
      if (agentWork != null) {
        agentWork.shutdown();
        LOGGER.info("Jenkins Analytics: agent telemetry flushed.");
      }
    } catch (Exception e) {
      LOGGER.warning("Jenkins Analytics: failed to flush events on shutdown: " + e.getMessage());
    }
  }
}
