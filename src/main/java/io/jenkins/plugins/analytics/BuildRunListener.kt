/*
 * Records finished Jenkins builds as payload maps and hands them to HttpSender, and sends
 * snapshots of agents and the queue when a build starts and 3 seconds after it is finalized.
 * onCompleted checks the global enabled flag and the include and exclude job patterns, then makes
 * one random buildId that links the build, test, stage and log payloads. Build, test and stage
 * maps go into three BatchAccumulators whose flush lambdas call HttpSender, while the console log
 * is sent at once on the listener thread. Each section has its own try, so a failure in one still
 * lets the others run. The companion object holds the masking of secrets in parameters and logs
 * and the glob or regex job matching with a timeout.
 */
package io.jenkins.plugins.analytics

import hudson.EnvVars
import hudson.model.ParametersAction
import hudson.model.Result
import hudson.model.Run
import hudson.model.TaskListener
import hudson.model.listeners.RunListener
import io.jenkins.plugins.analytics.collectors.ChangeSetCollector
import io.jenkins.plugins.analytics.collectors.NodeInfoCollector
import io.jenkins.plugins.analytics.collectors.PipelineStageCollector
import io.jenkins.plugins.analytics.collectors.QueueCollector
import io.jenkins.plugins.analytics.collectors.TestDataCollector
import io.jenkins.plugins.analytics.config.MetricsGlobalConfiguration
import io.jenkins.plugins.analytics.sender.BatchAccumulator
import io.jenkins.plugins.analytics.sender.HttpSender
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Level
import java.util.logging.Logger
import jenkins.model.Jenkins

/**
 * Every Run type is observed, and the fields are built once per instance, so all builds share one
 * sender, one scheduler, one set of collectors and the three batches.
 */
open class BuildRunListener : RunListener<Run<*, *>>() {

    private val httpSender = HttpSender()
    /**
     * Single daemon thread, used only by onFinalized for delayed snapshots; shutdownNow in
     * shutdown drops any snapshot still waiting.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "jenkins-analytics-agent-snapshot").apply { isDaemon = true }
    }
    /**
     * Collectors are held as fields and reused for every run; each collect call is given the run,
     * except the queue collector, which takes no argument.
     */
    private val testCollector = TestDataCollector()
    private val stageCollector = PipelineStageCollector()
    private val changeSetCollector = ChangeSetCollector()
    private val queueCollector = QueueCollector()
    private val nodeInfoCollector = NodeInfoCollector()

    /**
     * Each map in a flushed batch goes out as its own sendBuilds call, in the order the batch
     * holds them.
     */
    private val buildBatch = BatchAccumulator<Map<String, Any?>> { batch ->
        // HttpSender has already queued a transient failure for retry or dropped a permanent one,
        // so the batch is done either way and is not put back.
        for (payload in batch) {
            httpSender.sendBuilds(payload)
        }
        true
    }

    /**
     * One map per test suite, each sent by its own sendTests call.
     */
    private val testBatch = BatchAccumulator<Map<String, Any?>> { batch ->
        // HttpSender has already queued a transient failure for retry or dropped a permanent one,
        // so the batch is done either way and is not put back.
        for (payload in batch) {
            httpSender.sendTests(payload)
        }
        true
    }

    /**
     * One map per run holding all its stages, each sent by its own sendPipelineStages call.
     */
    private val stageBatch = BatchAccumulator<Map<String, Any?>> { batch ->
        // HttpSender has already queued a transient failure for retry or dropped a permanent one,
        // so the batch is done either way and is not put back.
        for (payload in batch) {
            httpSender.sendPipelineStages(payload)
        }
        true
    }

    /**
     * The snapshot is built and sent on the thread that starts the build; any Throwable is caught
     * and logged only at FINE, so the listener never fails the build.
     */
    override fun onStarted(run: Run<*, *>, listener: TaskListener) {
        val config = MetricsGlobalConfiguration.get()
        if (!config.enabled) return
        try {
            sendAgentSnapshot()
        } catch (t: Throwable) {
            LOGGER.log(Level.FINE, "[Jenkins Analytics] Error sending agent snapshot on build start", t)
        }
    }

    /**
     * Returns at once; the snapshot is taken 3 seconds later on the scheduler thread, so it shows
     * executor state at that moment, not at finalization.
     */
    override fun onFinalized(run: Run<*, *>) {
        val config = MetricsGlobalConfiguration.get()
        if (!config.enabled) return
        scheduler.schedule({
            try {
                sendAgentSnapshot()
            } catch (t: Throwable) {
                LOGGER.log(Level.FINE, "[Jenkins Analytics] Error sending agent snapshot on build finalized", t)
            }
        }, 3, TimeUnit.SECONDS)
    }

    override fun onCompleted(run: Run<*, *>, listener: TaskListener) {
        val config = MetricsGlobalConfiguration.get()

        if (!config.enabled) return

        val jobName = run.parent.fullName
        // Uses the default onError of true, so a bad or slow include pattern lets the job through.
        if (!matchesJobPattern(jobName, config.jobPatterns)) return
        // Pattern errors and timeouts include the job: they count as a match of the include pattern
        // and as no match of the exclude pattern.
        if (config.excludeJobPatterns.isNotBlank() && matchesJobPattern(jobName, config.excludeJobPatterns, false)) return

        // A fresh id per onCompleted call; nothing ties it to the run, so a second call for the
        // same run would yield a second id.
        val buildId = UUID.randomUUID().toString()

        // Send build data with pre-generated buildId via batch accumulator
        try {
            // If this throws, the build map is lost, but test, stage and log payloads below are
            // still sent under the same buildId.
            val buildPayload = buildPayload(run, listener, jobName, buildId)
            buildBatch.add(buildPayload)
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Jenkins Analytics] Error sending build data for ${run.fullDisplayName}", t)
        }

        // Collect and send test data via batch accumulator
        try {
            // One payload per suite; an empty list adds nothing to the test batch.
            val testSuites = testCollector.collect(run)
            for (suite in testSuites) {
                val testPayload = mapOf(
                    "buildId" to buildId,
                    "name" to suite.name,
                    "totalCount" to suite.totalCount,
                    "passCount" to suite.passCount,
                    "failCount" to suite.failCount,
                    "skipCount" to suite.skipCount,
                    "duration" to suite.duration,
                    "testCases" to suite.testCases.map { tc ->
                        mapOf(
                            "className" to tc.className,
                            "testName" to tc.testName,
                            "status" to tc.status,
                            "duration" to tc.duration,
                            "errorMessage" to tc.errorMessage,
                            "stackTrace" to tc.stackTrace
                        )
                    }
                )
                testBatch.add(testPayload)
            }
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Jenkins Analytics] Error collecting test data for ${run.fullDisplayName}", t)
        }

        // Collect and send pipeline stage data via batch accumulator
        try {
            val stages = stageCollector.collect(run)
            // No stage payload is made when the run has no stages.
            if (stages.isNotEmpty()) {
                val stagePayload = mapOf(
                    "buildId" to buildId,
                    "stages" to stages.map { s ->
                        mapOf(
                            "stageName" to s.stageName,
                            "stageOrder" to s.stageOrder,
                            "status" to s.status,
                            "duration" to s.duration,
                            "parentStageId" to s.parentStageId
                        )
                    }
                )
                stageBatch.add(stagePayload)
            }
        } catch (t: Throwable) {
            LOGGER.log(Level.WARNING, "[Jenkins Analytics] Error collecting stage data for ${run.fullDisplayName}", t)
        }

        // Collect and send build log directly, not through a batch accumulator
        if (!config.sendBuildLogs) {
            LOGGER.fine("[Jenkins Analytics] Build log sending disabled, skipping for ${run.fullDisplayName}")
        } else {
            try {
                // Reads at most 50000 lines, taken from the end of the console log.
                val logLines = run.getLog(50000)
                val logContent = logLines.joinToString("\n")
                // A log of only whitespace is treated as empty and not sent.
                if (logContent.isNotBlank()) {
                    // Masking runs on the joined text, so the multi-line private key pattern can
                    // span lines.
                    val sanitizedLog = sanitizeBuildLog(logContent)
                    val jenkinsInstanceId = Jenkins.get().rootUrl ?: "unknown"
                    // If the environment can't be read, branch becomes null instead of dropping
                    // the log.
                    val env: EnvVars? = try { run.getEnvironment(listener) } catch (e: Exception) { null }
                    val logPayload = mapOf(
                        "buildId" to buildId,
                        "jobName" to jobName,
                        "buildNumber" to run.number,
                        "status" to mapStatus(run.result),
                        "jenkinsInstanceId" to jenkinsInstanceId,
                        "branch" to env?.get("BRANCH_NAME"),
                        "duration" to run.duration,
                        "startedAt" to formatTimestamp(run.startTimeInMillis),
                        "completedAt" to formatTimestamp(run.startTimeInMillis + run.duration),
                        "parameters" to getSanitizedBuildParameters(run),
                        "logContent" to sanitizedLog
                    )
                    LOGGER.info("[Jenkins Analytics] Sending build log (${logLines.size} lines) for ${run.fullDisplayName}")
                    // A synchronous call on the listener thread; a false result is only logged,
                    // with nothing retried here.
                    val success = httpSender.sendBuildLog(logPayload)
                    if (success) {
                        LOGGER.info("[Jenkins Analytics] Build log sent successfully for ${run.fullDisplayName}")
                    } else {
                        LOGGER.warning("[Jenkins Analytics] Failed to send build log for ${run.fullDisplayName} — queued for retry")
                    }
                } else {
                    LOGGER.info("[Jenkins Analytics] No console log content for ${run.fullDisplayName}")
                }
            } catch (t: Throwable) {
                LOGGER.log(Level.WARNING, "[Jenkins Analytics] Error sending build log for ${run.fullDisplayName}", t)
            }
        }

        LOGGER.info("[Jenkins Analytics] Completed processing ${run.fullDisplayName} (buildId=$buildId)")
    }

    /**
     * Exceptions from the change set or node collectors are not caught here; they reach
     * onCompleted's try, which drops the whole build payload. Only the environment read is
     * guarded, leaving branch and commitSha null on failure.
     */
    private fun buildPayload(
        run: Run<*, *>,
        listener: TaskListener,
        jobName: String,
        buildId: String
    ): Map<String, Any?> {
        val env: EnvVars? = try {
            run.getEnvironment(listener)
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "Jenkins Analytics: could not get environment for ${run.fullDisplayName}", e)
            null
        }

        // Collect change sets
        val changeSets = changeSetCollector.collect(run)
        // An empty change set list is sent as null, not as an empty list.
        val changeSetPayload = if (changeSets.isNotEmpty()) {
            changeSets.map { cs ->
                mapOf(
                    "commitId" to cs.commitId,
                    "author" to cs.author,
                    "message" to cs.message,
                    "timestamp" to cs.timestamp,
                    "affectedPaths" to cs.affectedPaths
                )
            }
        } else null

        // Collect node info
        val nodeInfo = nodeInfoCollector.collect(run)
        // Null node info yields a null nodeInfo entry.
        val nodePayload = nodeInfo?.let {
            mapOf(
                "nodeName" to it.nodeName,
                "nodeLabels" to it.nodeLabels,
                "isBuiltIn" to it.isBuiltIn,
                "executorCount" to it.executorCount
            )
        }

        // completedAt is derived as start time plus duration, not read from the run; both are
        // epoch milliseconds formatted by formatTimestamp.
        return mapOf(
            "id" to buildId,
            "jobName" to jobName,
            "buildNumber" to run.number,
            "status" to mapStatus(run.result),
            "duration" to run.duration,
            "startedAt" to formatTimestamp(run.startTimeInMillis),
            "completedAt" to formatTimestamp(run.startTimeInMillis + run.duration),
            "branch" to env?.get("BRANCH_NAME"),
            "commitSha" to env?.get("GIT_COMMIT"),
            "jenkinsInstanceId" to (Jenkins.get().rootUrl ?: "unknown"),
            "queueDuration" to getQueueDuration(run),
            "changeSets" to changeSetPayload,
            "nodeInfo" to nodePayload,
            "parameters" to getSanitizedBuildParameters(run),
            "cause" to getBuildCause(run)
        )
    }

    /**
     * getTimeInQueue is looked up by reflection, so a Run type without it throws and yields null,
     * as does a result that is not a Long.
     */
    private fun getQueueDuration(run: Run<*, *>): Long? {
        return try {
            val timeInQueueMethod = run.javaClass.getMethod("getTimeInQueue")
            timeInQueueMethod.invoke(run) as? Long
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns null when the run has no ParametersAction or reading it throws. A null value becomes
     * the empty string, and for duplicate names associate keeps the last.
     */
    private fun getSanitizedBuildParameters(run: Run<*, *>): Map<String, String>? {
        return try {
            val params = run.getAction(ParametersAction::class.java)
                ?.parameters ?: return null
            params.associate { param ->
                val name = param.name
                // Substring match on the lowercased name: DB_PASSWORD contains password and is
                // masked, and AUTHOR contains auth and is masked too.
                val value = if (isSensitiveParameterName(name)) {
                    "***MASKED***"
                } else {
                    param.value?.toString() ?: ""
                }
                name to value
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Only the first cause is reported; a run with no causes gives null.
     */
    private fun getBuildCause(run: Run<*, *>): String? {
        return try {
            run.causes.firstOrNull()?.shortDescription
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null result, as for a run still in progress, and NOT_BUILT or any other Result both map to
     * NOT_BUILT.
     */
    private fun mapStatus(result: Result?): String {
        return when (result) {
            Result.SUCCESS -> "SUCCESS"
            Result.FAILURE -> "FAILURE"
            Result.UNSTABLE -> "UNSTABLE"
            Result.ABORTED -> "ABORTED"
            else -> "NOT_BUILT"
        }
    }

    /**
     * Instant.toString gives ISO-8601 in UTC with a trailing Z.
     */
    private fun formatTimestamp(millis: Long): String {
        return Instant.ofEpochMilli(millis).toString()
    }

    /**
     * The scheduler stops first so no delayed snapshot reaches the sender after it is shut down,
     * and the batches stop before httpSender, which their flush lambdas call. All steps share one
     * try, so an exception skips the later ones.
     */
    fun shutdown() {
        try {
            scheduler.shutdownNow()
            buildBatch.shutdown()
            testBatch.shutdown()
            stageBatch.shutdown()
            httpSender.shutdown()
        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "Jenkins Analytics: error during batch shutdown", e)
        }
    }

    private fun sendAgentSnapshot() {
        httpSender.sendAgents(agentSnapshot())
    }

    /** The agents with their status and current job, plus the queue items: the agent payload. */
    fun agentSnapshot(): Map<String, Any?> {
        // Public so the snapshot can be built without sending it; sendAgentSnapshot is the sending
        // path.
        val jenkins = Jenkins.get()
        val jenkinsInstanceId = jenkins.rootUrl ?: "unknown"

        val agents = jenkins.computers.map { computer ->
            val node = computer.node
            // The first true check wins, so a connecting computer reports UNKNOWN even if
            // isOffline is also true, and an offline computer is never BUILDING.
            val status = when {
                computer.isConnecting -> "UNKNOWN"
                computer.isOffline -> "OFFLINE"
                !computer.isIdle -> "BUILDING"
                else -> "ONLINE"
            }
            // The name is built-in when the display name is Jenkins or the name is empty.
            // currentJob takes the first busy regular executor, otherwise the first busy one-off
            // executor; os is null if the system properties can't be read.
            mapOf(
                "name" to if (computer.displayName != "Jenkins" && computer.name != "") computer.name else "built-in",
                "status" to status,
                "currentJob" to resolveJobName((computer.executors.firstOrNull { it.isBusy }
                    ?: computer.oneOffExecutors.firstOrNull { it.isBusy })?.currentExecutable),
                "labels" to node?.labelString,
                "os" to try { computer.systemProperties?.get("os.name")?.toString() } catch (e: Exception) { null },
                "executors" to computer.numExecutors
            )
        }

        // Collect queue items
        val queueItemsList = queueCollector.collect()

        return mapOf(
            "jenkinsInstanceId" to jenkinsInstanceId,
            "agents" to agents,
            "queueItems" to queueItemsList
        )
    }

    /**
     * Climbs getParentExecutable by reflection until it reaches a Run, which gives for example
     * folder/app #12. It falls back to the executable's toString when no Run appears within 6
     * steps, a parent is null, or the method is missing.
     */
    private fun resolveJobName(executable: Any?): String? {
        if (executable == null) return null
        // Walk up the parent executable chain (at most 6 levels) to find the root Run
        var current: Any = executable
        try {
            for (i in 0 until 6) {
                if (current is Run<*, *>) {
                    return "${current.parent.fullName} #${current.number}"
                }
                val parentMethod = current.javaClass.getMethod("getParentExecutable")
                val parent = parentMethod.invoke(current) ?: break
                current = parent
            }
        } catch (e: Exception) { }
        return executable.toString()
    }

    companion object {
        private val LOGGER = Logger.getLogger(BuildRunListener::class.java.name)

        /**
         * Compared against the lowercased parameter name as substrings, so all entries must stay
         * lowercase.
         */
        private val SENSITIVE_KEYWORDS = setOf(
            "password", "passwd", "pwd",
            "secret", "token",
            "apikey", "api_key", "api-key",
            "credential", "auth",
            "private_key", "privatekey",
            "ssh_key", "access_key", "secret_key",
            "client_secret"
        )

        /**
         * Each pattern replaces its whole match, key name included: password=abc becomes
         * ***MASKED***, and an Authorization header loses its prefix as well.
         */
        private val LOG_SANITIZE_PATTERNS = listOf(
            // password=xxx, secret:xxx, token=xxx, etc.
            Regex("""(?i)(password|passwd|pwd|secret|token|apikey|api[_-]?key|credential|private[_-]?key|access[_-]?key|client[_-]?secret)\s*[=:]\s*\S+"""),
            // HTTP Authorization headers
            Regex("""(?i)(Authorization\s*:\s*)(Bearer|Basic|Token)\s+\S+"""),
            // AWS access key IDs
            Regex("""(?:AKIA|ASIA)[A-Z0-9]{16}"""),
            // Private key blocks (multiline)
            Regex("""-----BEGIN\s+(RSA\s+)?PRIVATE\s+KEY-----[\s\S]*?-----END\s+(RSA\s+)?PRIVATE\s+KEY-----"""),
            // Common CI/CD environment variable patterns
            Regex("""(?i)(AWS_SECRET_ACCESS_KEY|AWS_SESSION_TOKEN|GH_TOKEN|GITHUB_TOKEN|DOCKER_PASSWORD|NPM_TOKEN)\s*=\s*\S+""")
        )

        /**
         * True when any keyword occurs anywhere in the name, regardless of case.
         */
        private fun isSensitiveParameterName(name: String): Boolean {
            val lower = name.lowercase()
            return SENSITIVE_KEYWORDS.any { lower.contains(it) }
        }

        /**
         * Patterns run in list order, each on the output of the one before.
         */
        fun sanitizeBuildLog(logContent: String): String {
            var sanitized = logContent
            for (pattern in LOG_SANITIZE_PATTERNS) {
                sanitized = pattern.replace(sanitized, "***MASKED***")
            }
            return sanitized
        }

        // Converts a glob pattern to a regex string.
        // '*' matches any chars except '/'; '**' matches any chars including '/'; '?' matches exactly one non-'/' char.
        // A lone '*' ("all jobs", the default) matches jobs inside folders too.
        private fun globToRegex(glob: String): String {
            // Without this case the lone star would become [^/]* and miss a job such as team/app.
            if (glob == "*") return "^.*$"
            val sb = StringBuilder("^")
            var i = 0
            while (i < glob.length) {
                val c = glob[i]
                when {
                    c == '*' -> {
                        if (i + 1 < glob.length && glob[i + 1] == '*') { sb.append(".*"); i++ }
                        else sb.append("[^/]*")
                    }
                    c == '?' -> sb.append("[^/]")
                    // Since isGlobPattern rejects the other listed characters, only a dot reaches
                    // this branch when called from matchesJobPattern.
                    c in ".(){}+^$[]|\\" -> sb.append("\\").append(c)
                    else -> sb.append(c)
                }
                i++
            }
            sb.append("$")
            return sb.toString()
        }

        // Returns true when the pattern looks like a glob (contains * or ?) but not a regex.
        private fun isGlobPattern(pattern: String): Boolean {
            // Any pattern holding one of these indicator characters is used as a regex as written:
            // job-* is a glob, but ^job-.*$ is a regex.
            if (pattern == ".*") return false // .* is treated as a regex that matches everything
            if ('*' !in pattern && '?' !in pattern) return false
            val regexIndicators = setOf('^', '$', '(', ')', '|', '+', '\\', '[', ']', '{', '}')
            return regexIndicators.none { it in pattern }
        }

        /**
         * Regex.matches needs the whole name to match, not a part of it. A new executor is made
         * for each call and shut down in finally. onError is what a timeout or bad pattern
         * returns: true for the include check, false for the exclude check.
         */
        private fun matchesJobPattern(jobName: String, pattern: String, onError: Boolean = true): Boolean {
            val resolvedPattern = if (isGlobPattern(pattern)) globToRegex(pattern) else pattern
            // Run regex matching with a 1-second timeout so an overly complex pattern cannot hang
            val executor = Executors.newSingleThreadExecutor { r ->
                Thread(r, "jenkins-analytics-regex").apply { isDaemon = true }
            }
            return try {
                // An invalid pattern throws when the Regex is built inside the task, and
                // future.get rethrows it wrapped, so it lands in the generic catch.
                val future = FutureTask<Boolean> {
                    // The name is read through a view that throws once shutdownNow interrupts the
                    // thread, since regex matching itself ignores interrupts.
                    Regex(resolvedPattern).matches(object : CharSequence by jobName {
                        // Only get checks for interruption; length and subSequence delegate
                        // straight to jobName.
                        override fun get(index: Int): Char {
                            if (Thread.currentThread().isInterrupted) throw InterruptedException()
                            return jobName[index]
                        }
                    })
                }
                executor.execute(future)
                // Waits 1 second; on timeout the finally's shutdownNow interrupts the worker,
                // which then stops at its next character read.
                future.get(1, TimeUnit.SECONDS)
            } catch (e: TimeoutException) {
                LOGGER.warning("Jenkins Analytics: job pattern timed out after 1s — pattern may be too complex, including job by default")
                onError // Include by default on timeout
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "Jenkins Analytics: invalid job pattern, including job by default", e)
                onError // Include by default on invalid pattern
            } finally {
                executor.shutdownNow()
            }
        }
    }
}
