package io.jenkins.plugins.analytics;

import hudson.Extension;

/** Registers {@link BuildRunListener} as a Jenkins extension. */
@Extension
public class BuildRunListenerExtension extends BuildRunListener {}
