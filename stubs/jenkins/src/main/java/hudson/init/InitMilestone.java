// Stand-in for Jenkins core's hudson.init.InitMilestone: the start-up milestones, in order.
package hudson.init;

public enum InitMilestone {
  STARTED,
  EXTENSIONS_AUGMENTED,
  JOB_LOADED,
  COMPLETED
}
