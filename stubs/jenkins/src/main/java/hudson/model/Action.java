// Stand-in for Jenkins core's hudson.model.Action: something attached to a run.
package hudson.model;

public interface Action {}
