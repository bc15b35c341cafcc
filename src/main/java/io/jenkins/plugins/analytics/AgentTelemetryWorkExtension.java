package io.jenkins.plugins.analytics;

import hudson.Extension;

/** Registers {@link AgentTelemetryWork} as a Jenkins extension. */
@Extension
public class AgentTelemetryWorkExtension extends AgentTelemetryWork {}
