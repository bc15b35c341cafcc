/*
 * Turns a run's JUnit results into one record per suite, with the suite's counts computed from its
 * own cases and durations converted from float seconds to whole milliseconds.
 */
package io.jenkins.plugins.analytics.collectors

import hudson.model.Run
import hudson.tasks.junit.TestResultAction

/**
 * Reads the suites of the run's JUnit test results. Durations are in milliseconds, as in the
 * other payloads. A run without test results gives an empty list.
 */
class TestDataCollector {

    data class TestCaseData(
        val className: String,
        val testName: String,
        val status: String,
        val duration: Long,
        val errorMessage: String?,
        val stackTrace: String?
    )

    data class TestSuiteData(
        val name: String,
        val totalCount: Int,
        val passCount: Int,
        val failCount: Int,
        val skipCount: Int,
        val duration: Long,
        val testCases: List<TestCaseData>
    )

    fun collect(run: Run<*, *>): List<TestSuiteData> {
        /**
         * A run with no test result action, or an action without a result, yields no suites.
         */
        val result = run.getAction(TestResultAction::class.java)?.result ?: return emptyList()
        return result.suites.map { suite ->
            val cases = suite.cases
            // `totalCount` is the number of cases, while the pass, fail and skip counts each test
            // the matching flag on every case.
            TestSuiteData(
                name = suite.name,
                totalCount = cases.size,
                passCount = cases.count { it.isPassed },
                failCount = cases.count { it.isFailed },
                skipCount = cases.count { it.isSkipped },
                duration = (suite.duration * 1000).toLong(),
                testCases = cases.map { c ->
                    TestCaseData(
                        className = c.className,
                        testName = c.name,
                        status = c.status.name,
                        duration = (c.duration * 1000).toLong(),
                        errorMessage = c.errorDetails,
                        stackTrace = c.errorStackTrace
                    )
                }
            )
        }
    }
}
