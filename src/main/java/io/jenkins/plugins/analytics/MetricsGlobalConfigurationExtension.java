package io.jenkins.plugins.analytics;

import hudson.Extension;

import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration;

/** Registers {@link MetricsGlobalConfiguration} as a Jenkins extension. */
@Extension
public class MetricsGlobalConfigurationExtension extends MetricsGlobalConfiguration {}
