package io.jenkins.plugins.analytics.email

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Date
import java.util.Properties

/**
 * Sends HTML email over SMTP with jakarta.mail.
 */
object EmailSender {

    data class SmtpConfig(
        val host: String,
        val port: Int,
        val username: String,
        val password: String,
        val from: String,
        val useTls: Boolean,
        val useSsl: Boolean,
    )

    /** Connect, read and write timeout, in milliseconds. */
    private const val TIMEOUT_MS = "10000"

    /**
     * Sends [html] as a UTF-8 HTML message to [to], one address or a comma-separated list. Logs in
     * only when the username is not blank. Every failure, a bad address as well as an unreachable
     * server, comes back as a failed Result instead of being thrown.
     */
    fun sendHtmlEmail(config: SmtpConfig, to: String, subject: String, html: String): Result<Unit> = runCatching {
        val auth = config.username.isNotBlank()
        val props = Properties().apply {
            put("mail.smtp.host", config.host)
            put("mail.smtp.port", config.port.toString())
            put("mail.smtp.auth", auth.toString())
            // STARTTLS upgrades a plain connection; SSL is SMTPS, encrypted from the start.
            put("mail.smtp.starttls.enable", config.useTls.toString())
            put("mail.smtp.ssl.enable", config.useSsl.toString())
            put("mail.smtp.connectiontimeout", TIMEOUT_MS)
            put("mail.smtp.timeout", TIMEOUT_MS)
            put("mail.smtp.writetimeout", TIMEOUT_MS)
        }
        val message = MimeMessage(Session.getInstance(props)).apply {
            setFrom(InternetAddress(config.from))
            setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
            setSubject(subject, "UTF-8")
            setText(html, "UTF-8", "html")
            setSentDate(Date())
        }
        if (auth) {
            Transport.send(message, config.username, config.password)
        } else {
            Transport.send(message)
        }
    }
}
