package io.jenkins.plugins.analytics

import hudson.model.AdministrativeMonitor

/**
 * Warns in Manage Jenkins while the backend's build quota is exceeded. The text is in its
 * message.jelly view.
 */
open class QuotaAdminMonitor : AdministrativeMonitor() {
    override fun isActivated(): Boolean = AnalyticsStatus.quotaExceeded

    override fun getDisplayName(): String = "Jenkins Analytics build quota exceeded"
}
