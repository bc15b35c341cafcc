// Stand-in for the workflow-job plugin's WorkflowJob: a pipeline job.
package org.jenkinsci.plugins.workflow.job;

import hudson.model.Job;
import hudson.model.Queue;

public class WorkflowJob extends Job<WorkflowJob, WorkflowRun> implements Queue.Task {
  public WorkflowJob(String fullName) {
    super(fullName);
  }
}
