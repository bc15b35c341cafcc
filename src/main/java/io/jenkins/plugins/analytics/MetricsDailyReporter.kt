package io.jenkins.plugins.analytics

import hudson.model.AsyncPeriodicWork
import hudson.model.Job
import hudson.model.PeriodicWork
import hudson.model.TaskListener
import hudson.tasks.junit.TestResultAction
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import io.jenkins.plugins.analytics.email.BuildEmailTemplate
import io.jenkins.plugins.analytics.email.EmailSender
import java.time.LocalDate
import java.time.ZoneId
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins

/**
 * Once a day, mails the email report recipients a report of this Jenkins' builds of the last 14
 * days. Does nothing unless email reports are enabled and recipients and an SMTP host are set.
 */
open class MetricsDailyReporter : AsyncPeriodicWork("Jenkins Analytics daily report") {
    companion object {
        private val LOGGER: Logger = Logger.getLogger(MetricsDailyReporter::class.java.name)
    }

    override fun getRecurrencePeriod(): Long = PeriodicWork.DAY

    override fun execute(listener: TaskListener) {
        val config = MetricsGlobalConfiguration.get()
        if (!config.emailEnabled || config.emailRecipients.isBlank() || config.smtpHost.isBlank()) return

        // From the start of the first of the report's 14 days; builds still running have no
        // result yet and are left out.
        val since = LocalDate.now().minusDays(13).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val builds = Jenkins.get().getAllItems(Job::class.java).flatMap { job ->
            job.builds.filter { it.startTimeInMillis >= since && it.result != null }.map { run ->
                val tests = run.getAction(TestResultAction::class.java)
                BuildEmailTemplate.ReportBuild(
                    job = job.fullName,
                    number = run.number,
                    status = run.result.toString(),
                    startTime = run.startTimeInMillis,
                    duration = run.duration,
                    testTotal = tests?.totalCount ?: 0,
                    testFailed = tests?.failCount ?: 0,
                )
            }
        }

        val smtp = EmailSender.SmtpConfig(
            host = config.smtpHost,
            port = config.smtpPort,
            username = config.smtpUsername,
            password = config.smtpPassword,
            from = config.smtpFrom,
            useTls = config.smtpUseTls,
            useSsl = config.smtpUseSsl,
        )
        EmailSender.sendHtmlEmail(
            config = smtp,
            to = config.emailRecipients,
            subject = "BuildButler \u2014 Daily Build Report",
            html = BuildEmailTemplate.reportHtml(builds),
        ).fold(
            onSuccess = { LOGGER.info("Jenkins Analytics: daily report of ${builds.size} builds sent to ${config.emailRecipients}") },
            onFailure = { LOGGER.log(Level.WARNING, "Jenkins Analytics: daily report email failed", it) },
        )
    }
}
