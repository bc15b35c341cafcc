package io.jenkins.plugins.analytics;

import hudson.Extension;

/** Registers {@link QuotaAdminMonitor} as a Jenkins extension. */
@Extension
public class QuotaAdminMonitorExtension extends QuotaAdminMonitor {}
