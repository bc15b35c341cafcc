package io.jenkins.plugins.analytics;

import hudson.Extension;

/** Registers {@link MetricsDailyReporter} as a Jenkins extension. */
@Extension
public class MetricsDailyReporterExtension extends MetricsDailyReporter {}
