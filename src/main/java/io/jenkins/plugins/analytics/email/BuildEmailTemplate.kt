/*
 * Builds a self-contained HTML build report email as one string, with inline styles and embedded
 * SVG charts. Two entry points feed one renderer: sampleHtml fills 14 days with fixed synthetic
 * counts, while reportHtml buckets real ReportBuild records by local start date into the same 14
 * daily slots. Both then call render, which derives totals, pass rate and banner colours, then
 * splices in a stacked bar chart of builds and a line chart of tests. The private BuildDay,
 * TestDay and RecentBuild classes carry counts and preformatted strings between these steps. Both
 * callers pass exactly 14 days, oldest first, so the chart builders always receive data.
 */
package io.jenkins.plugins.analytics.email

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Generates the HTML build report with inline CSS: a sample with synthetic data for the test
 * email, or the daily report of real builds.
 */
object BuildEmailTemplate {

    /**
     * Shared by both entry points for chart labels such as "Mar 5"; the month name comes from the
     * JVM's default locale.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("MMM d")

    /**
     * A finished build for [reportHtml]. [status] is the result name, as in "SUCCESS"; the start
     * time is in epoch milliseconds and the duration in milliseconds.
     */
    data class ReportBuild(
        val job: String,
        val number: Int,
        val status: String,
        val startTime: Long,
        val duration: Long,
        val testTotal: Int,
        val testFailed: Int,
    )

    /**
     * Day labels are computed relative to today, so the sample always ends on the current date.
     * Index i is today minus (13 - i) days: index 0 is 13 days ago and index 13 is today.
     */
    fun sampleHtml(): String {
        val today = LocalDate.now()
        val timeFmt = DateTimeFormatter.ofPattern("HH:mm")

        // 14-day synthetic build and test history
        val passedCounts  = listOf(4, 3, 5, 4, 6, 3, 5, 4, 4, 5, 3, 6, 4, 5)
        val failedCounts  = listOf(0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0)
        val testTotals    = listOf(142, 145, 148, 150, 153, 149, 155, 157, 160, 162, 158, 165, 168, 171)
        val testFailed    = listOf(2,   5,   1,   0,   3,   0,   0,   4,   1,   0,   2,   0,   0,   0)

        // All four lists are read at indexes 0 to 13, so each must hold at least 14 values.
        val buildHistory = (0..13).map { i ->
            BuildDay(today.minusDays((13 - i).toLong()).format(dateFmt), passedCounts[i], failedCounts[i])
        }
        val testHistory = (0..13).map { i ->
            TestDay(today.minusDays((13 - i).toLong()).format(dateFmt), testTotals[i], testFailed[i])
        }

        // Recent builds table rows
        val builds = listOf(
            RecentBuild(142, "MyApp / main",      "SUCCESS", "2m 34s", "14 minutes ago"),
            RecentBuild(141, "MyApp / main",      "SUCCESS", "2m 12s", "2 hours ago"),
            RecentBuild(140, "MyApp / feature-x", "FAILURE", "1m 58s", "5 hours ago"),
            RecentBuild(139, "MyApp / main",      "SUCCESS", "2m 45s", "8 hours ago"),
            RecentBuild(138, "MyApp / main",      "SUCCESS", "2m 31s", "1 day ago"),
        )
        // The time is on a 24-hour clock in the system zone, e.g. "today at 09:05".
        val nowTime  = LocalTime.now().format(timeFmt)

        // The banner build repeats the first table row but shows an absolute time instead of a
        // relative one.
        val latest = RecentBuild(142, "MyApp / main", "SUCCESS", "2m 34s", "today at ${nowTime}")
        // The average duration is a fixed string here, but totals and pass rate are computed by
        // render. Passed counts sum to 61 and failed to 4, so 65 builds give 6100 / 65 = 93%,
        // which renders amber.
        return render(buildHistory, testHistory, "2m 22s", latest, builds, sampleNotice = true)
    }

    /**
     * Builds the report of [builds], the finished builds of the last 14 days, today being the
     * last day of the charts. With no build at all the charts are flat and the banner says so.
     */
    fun reportHtml(builds: List<ReportBuild>): String {
        // The same zone is used for today and for grouping, so a build that starts just before
        // local midnight counts on the previous day.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // The days run oldest first, matching the layout sampleHtml produces.
        val days = (0..13).map { i -> today.minusDays((13 - i).toLong()) }
        // A build whose start date falls outside the 14 days gets a key that no day looks up, so
        // it is left out of both histories. It still counts toward the recent rows and the average
        // duration.
        val byDay = builds.groupBy { Instant.ofEpochMilli(it.startTime).atZone(zone).toLocalDate() }
        // As in the recent builds table, any result other than SUCCESS counts as failed.
        val buildHistory = days.map { d ->
            val day = byDay[d].orEmpty()
            // For example, a day with SUCCESS, FAILURE and ABORTED builds gives passed 1 and
            // failed 2.
            BuildDay(d.format(dateFmt), day.count { it.status == "SUCCESS" }, day.count { it.status != "SUCCESS" })
        }
        val testHistory = days.map { d ->
            val day = byDay[d].orEmpty()
            // Test totals and failures are summed over every build started that day; a day with no
            // builds gives 0 and 0.
            TestDay(d.format(dateFmt), day.sumOf { it.testTotal }, day.sumOf { it.testFailed })
        }
        // The newest builds come first, at most five. The first of them becomes the banner build,
        // or null when builds is empty.
        val recent = builds.sortedByDescending { it.startTime }.take(5).map {
            RecentBuild(it.number, it.job, it.status, formatDuration(it.duration), formatAgo(it.startTime))
        }
        // This is an integer mean in milliseconds, with an empty list mapped to 0 to avoid
        // dividing by zero. For example, 90000 and 150000 average to 120000, shown as "2m 0s".
        val avgDuration = if (builds.isEmpty()) 0L else builds.sumOf { it.duration } / builds.size
        return render(buildHistory, testHistory, formatDuration(avgDuration), recent.firstOrNull(), recent, sampleNotice = false)
    }

    /**
     * The report itself. Totals and pass rate are those of [buildHistory]; [latest] is the build
     * of the banner, null when there is none; the notice saying the data is synthetic is shown
     * only with [sampleNotice].
     */
    private fun render(
        buildHistory: List<BuildDay>,
        testHistory: List<TestDay>,
        avgDuration: String,
        latest: RecentBuild?,
        builds: List<RecentBuild>,
        sampleNotice: Boolean,
    ): String {
        // Totals come from the daily history, not from the recent rows, so they cover all 14 days.
        val totalBuilds = buildHistory.sumOf { it.passed + it.failed }
        val totalPassed = buildHistory.sumOf { it.passed }
        // Integer division rounds down, and the divisor is clamped to at least 1. With no builds
        // this gives 0%, shown red.
        val passRate    = (totalPassed * 100 / totalBuilds.coerceAtLeast(1))
        // 95% and above is green, 80% to 94% amber, and anything lower red.
        val passColor   = when { passRate >= 95 -> "#16a34a"; passRate >= 80 -> "#d97706"; else -> "#dc2626" }

        // Row backgrounds alternate by position, starting with white on row 0.
        val recentRows = builds.mapIndexed { idx, b ->
            val sc  = if (b.status == "SUCCESS") "#16a34a" else "#dc2626"
            // Any status other than SUCCESS is labelled Failed, consistent with how the histories
            // count failures.
            val st  = if (b.status == "SUCCESS") "&#x2713; Success" else "&#x2717; Failed"
            val bg  = if (idx % 2 == 0) "#ffffff" else "#f9fafb"
            """<tr style="background:${bg};">
              <td style="padding:9px 10px;font-size:12px;color:#6b7280;border-bottom:1px solid #f3f4f6;">#${b.num}</td>
              <td style="padding:9px 10px;font-size:12px;color:#111827;border-bottom:1px solid #f3f4f6;">${b.job}</td>
              <td style="padding:9px 10px;font-size:12px;color:${sc};font-weight:500;border-bottom:1px solid #f3f4f6;">${st}</td>
              <td style="padding:9px 10px;font-size:12px;color:#6b7280;border-bottom:1px solid #f3f4f6;">${b.duration}</td>
              <td style="padding:9px 10px;font-size:12px;color:#6b7280;border-bottom:1px solid #f3f4f6;">${b.ago}</td>
            </tr>"""
        }.joinToString("\n")

        val buildSvg = buildTrendSvg(buildHistory)
        val testSvg  = testTrendSvg(testHistory)

        // The banner shows the latest build, in red when it did not succeed.
        val latestOk = latest == null || latest.status == "SUCCESS"
        // The four colours and the badge glyph are destructured by position from a list of four
        // strings.
        val (bannerBg, bannerBorder, badgeBg, badge) =
            if (latestOk) listOf("#f0fdf4", "#bbf7d0", "#16a34a", "&#x2713;") else listOf("#fef2f2", "#fecaca", "#dc2626", "&#x2717;")
        // With no banner build, the title states the empty window, and the status line below it
        // stays blank.
        val bannerTitle = if (latest == null) "No builds in the last 14 days"
            else """${latest.job} <span style="color:#6b7280;font-weight:400;">#${latest.num}</span>"""
        val bannerLine = if (latest == null) ""
            else "${if (latestOk) "Success" else "Failed"} &nbsp;&middot;&nbsp; ${latest.duration} &nbsp;&middot;&nbsp; ${latest.ago}"

        // The layout uses nested fixed-width tables and inline styles only. The synthetic-data
        // notice block is inserted only when sampleNotice is true; otherwise an empty string takes
        // its place.
        return """<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>CiPulse &#8212; Build Report</title>
</head>
<body style="margin:0;padding:0;background:#f3f4f6;font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,Helvetica,Arial,sans-serif;">
<table width="100%" cellpadding="0" cellspacing="0" style="background:#f3f4f6;padding:24px 0;">
<tr><td align="center">
<table width="600" cellpadding="0" cellspacing="0" style="max-width:600px;width:100%;">

  <!-- HEADER -->
  <tr><td style="background:#18181b;border-radius:12px 12px 0 0;padding:20px 28px;">
    <table width="100%" cellpadding="0" cellspacing="0"><tr>
      <td>
        <span style="color:#ffffff;font-size:18px;font-weight:700;letter-spacing:-0.3px;">&#x1F527; CiPulse</span>
        <span style="color:#71717a;font-size:13px;margin-left:10px;">Build Report</span>
      </td>
      <td align="right"><span style="color:#3f3f46;font-size:11px;">Jenkins Analytics</span></td>
    </tr></table>
  </td></tr>

  <!-- STATUS BANNER -->
  <tr><td style="background:${bannerBg};border-left:1px solid ${bannerBorder};border-right:1px solid ${bannerBorder};padding:18px 28px;">
    <table cellpadding="0" cellspacing="0"><tr>
      <td style="width:36px;vertical-align:top;padding-top:2px;">
        <span style="display:inline-block;background:${badgeBg};color:#fff;font-size:15px;font-weight:700;width:32px;height:32px;border-radius:50%;line-height:32px;text-align:center;">${badge}</span>
      </td>
      <td style="padding-left:12px;">
        <div style="font-size:16px;font-weight:700;color:#111827;">
          ${bannerTitle}
        </div>
        <div style="font-size:13px;color:#6b7280;margin-top:3px;">
          ${bannerLine}
        </div>
      </td>
    </tr></table>
  </td></tr>

  <!-- METRIC CARDS -->
  <tr><td style="background:#ffffff;padding:20px 28px 4px;">
    <table width="100%" cellpadding="0" cellspacing="0"><tr>
      <td width="33%" style="padding-right:6px;">
        <div style="background:#f9fafb;border:1px solid #e5e7eb;border-radius:8px;padding:14px 16px;text-align:center;">
          <div style="font-size:26px;font-weight:700;color:#111827;">${totalBuilds}</div>
          <div style="font-size:10px;color:#9ca3af;margin-top:3px;text-transform:uppercase;letter-spacing:0.06em;">Total Builds</div>
          <div style="font-size:11px;color:#6b7280;margin-top:5px;">Last 14 days</div>
        </div>
      </td>
      <td width="33%" style="padding:0 3px;">
        <div style="background:#f9fafb;border:1px solid #e5e7eb;border-radius:8px;padding:14px 16px;text-align:center;">
          <div style="font-size:26px;font-weight:700;color:${passColor};">${passRate}%</div>
          <div style="font-size:10px;color:#9ca3af;margin-top:3px;text-transform:uppercase;letter-spacing:0.06em;">Pass Rate</div>
          <div style="font-size:11px;color:#6b7280;margin-top:5px;">Last 14 days</div>
        </div>
      </td>
      <td width="33%" style="padding-left:6px;">
        <div style="background:#f9fafb;border:1px solid #e5e7eb;border-radius:8px;padding:14px 16px;text-align:center;">
          <div style="font-size:26px;font-weight:700;color:#111827;">${avgDuration}</div>
          <div style="font-size:10px;color:#9ca3af;margin-top:3px;text-transform:uppercase;letter-spacing:0.06em;">Avg Duration</div>
          <div style="font-size:11px;color:#6b7280;margin-top:5px;">Last 14 days</div>
        </div>
      </td>
    </tr></table>
  </td></tr>

  <!-- BUILD TREND CHART -->
  <tr><td style="background:#ffffff;padding:20px 28px 4px;">
    <div style="font-size:13px;font-weight:600;color:#374151;margin-bottom:10px;">
      Build Trend &#8212; Last 14 Days
      <span style="margin-left:12px;font-size:11px;font-weight:400;color:#6b7280;">
        <span style="color:#22c55e;">&#9646;</span> Passed
        &nbsp;<span style="color:#ef4444;">&#9646;</span> Failed
      </span>
    </div>
    $buildSvg
  </td></tr>

  <!-- TEST TREND CHART -->
  <tr><td style="background:#ffffff;padding:16px 28px 4px;">
    <div style="font-size:13px;font-weight:600;color:#374151;margin-bottom:10px;">
      Test Trend &#8212; Last 14 Days
    </div>
    $testSvg
  </td></tr>

  <!-- RECENT BUILDS TABLE -->
  <tr><td style="background:#ffffff;padding:20px 28px 0;">
    <div style="font-size:13px;font-weight:600;color:#374151;margin-bottom:10px;">Recent Builds</div>
    <table width="100%" cellpadding="0" cellspacing="0" style="border-collapse:collapse;">
      <tr style="background:#f9fafb;">
        <th style="padding:8px 10px;text-align:left;font-size:11px;color:#9ca3af;font-weight:500;border-bottom:1px solid #e5e7eb;">#</th>
        <th style="padding:8px 10px;text-align:left;font-size:11px;color:#9ca3af;font-weight:500;border-bottom:1px solid #e5e7eb;">Job</th>
        <th style="padding:8px 10px;text-align:left;font-size:11px;color:#9ca3af;font-weight:500;border-bottom:1px solid #e5e7eb;">Status</th>
        <th style="padding:8px 10px;text-align:left;font-size:11px;color:#9ca3af;font-weight:500;border-bottom:1px solid #e5e7eb;">Duration</th>
        <th style="padding:8px 10px;text-align:left;font-size:11px;color:#9ca3af;font-weight:500;border-bottom:1px solid #e5e7eb;">Time</th>
      </tr>
      $recentRows
    </table>
  </td></tr>

  <!-- CTA -->
  <tr><td style="background:#ffffff;padding:24px 28px 20px;text-align:center;">
    <a href="https://app.cipulse.example"
       style="display:inline-block;background:#18181b;color:#ffffff;text-decoration:none;font-size:13px;font-weight:600;padding:11px 26px;border-radius:6px;letter-spacing:0.01em;">
      View Full Dashboard &#8594;
    </a>
  </td></tr>
${if (sampleNotice) """
  <!-- TEST EMAIL NOTICE -->
  <tr><td style="background:#fefce8;border:1px solid #fde68a;padding:12px 28px;">
    <p style="margin:0;font-size:12px;color:#92400e;text-align:center;">
      &#9888; This is a <strong>sample test email</strong>. The metrics and builds above are synthetic.
      Real notifications will show live data from your Jenkins instance.
    </p>
  </td></tr>
""" else ""}
  <!-- FOOTER -->
  <tr><td style="background:#f9fafb;border-top:1px solid #e5e7eb;border-radius:0 0 12px 12px;padding:16px 28px;text-align:center;">
    <p style="margin:0;font-size:11px;color:#9ca3af;line-height:1.6;">
      Sent by <strong>CiPulse</strong> &#8212; Jenkins Analytics Platform<br>
      <a href="https://app.cipulse.example/settings" style="color:#9ca3af;text-decoration:underline;">Manage notifications</a>
    </p>
  </td></tr>

</table>
</td></tr>
</table>
</body>
</html>"""
    }

    /**
     * One bar of the build chart: a preformatted day label with its passed and failed counts.
     */
    private data class BuildDay(val date: String, val passed: Int, val failed: Int)
    /**
     * One point of the test chart: a day label with the summed test total and failures.
     */
    private data class TestDay(val date: String, val total: Int, val failed: Int)
    /**
     * One row of the recent builds table. Duration and age are already formatted for display.
     */
    private data class RecentBuild(val num: Int, val job: String, val status: String, val duration: String, val ago: String)

    /** "45s", "2m 34s" or "1h 5m". */
    private fun formatDuration(millis: Long): String {
        /**
         * Units below the two largest are truncated. For example, 154000 ms is 154 s, giving "2m
         * 34s"; 3900 s gives "1h 5m" with the seconds dropped; anything under a second gives "0s".
         */
        val s = millis / 1000
        return when {
            s >= 3600 -> "${s / 3600}h ${s % 3600 / 60}m"
            s >= 60 -> "${s / 60}m ${s % 60}s"
            else -> "${s}s"
        }
    }

    /** "just now", "14 minutes ago", "2 hours ago" or "1 day ago". */
    private fun formatAgo(millis: Long): String {
        // Whole minutes elapsed are rounded down, and a start time in the future gives a negative
        // value, shown as "just now". For example, 150 minutes gives 150 / 60 = 2, shown as "2
        // hours ago"; a count of exactly 1 drops the plural "s".
        val minutes = (System.currentTimeMillis() - millis) / 60_000
        fun ago(n: Long, unit: String) = "$n $unit${if (n == 1L) "" else "s"} ago"
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> ago(minutes, "minute")
            minutes < 24 * 60 -> ago(minutes / 60, "hour")
            else -> ago(minutes / (24 * 60), "day")
        }
    }

    private fun buildTrendSvg(data: List<BuildDay>): String {
        // The plot area is 532 by 98 units inside the 544 by 130 viewBox. The bottom padding
        // leaves room for date labels.
        val w = 544; val h = 130
        val padL = 6; val padR = 6; val padT = 6; val padB = 26
        val chartW = w - padL - padR
        val chartH = h - padT - padB
        // Bars are scaled so the day with the most builds fills the full height. Clamping to 1
        // keeps an all-zero history from dividing by zero.
        val maxVal = data.maxOf { it.passed + it.failed }.coerceAtLeast(1).toDouble()
        // Integer division gives 532 / 14 = 38 units per slot, so each bar is 35 wide and is
        // shifted 1 unit right within its slot.
        val slotW  = chartW / data.size
        val gap    = 3
        val barW   = slotW - gap
        val sb = StringBuilder()
        sb.append("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $w $h" width="100%" style="display:block;">""")
        // Four gridlines sit at each quarter of the height; the fourth is the baseline at y = 104.
        for (row in 1..4) {
            val y = padT + chartH * row / 4
            sb.append("""<line x1="$padL" y1="$y" x2="${w - padR}" y2="$y" stroke="#f3f4f6" stroke-width="1"/>""")
        }
        data.forEachIndexed { i, day ->
            val x      = padL + i * slotW + gap / 2
            val baseY  = padT + chartH
            // Both heights are truncated separately, and the passed part is what remains, so the
            // stack never exceeds totalH. For example, with a maximum of 6, a day with 4 passed
            // and 1 failed gives totalH 81, failH 16 and passH 65.
            val totalH = ((day.passed + day.failed) / maxVal * chartH).toInt()
            val failH  = (day.failed / maxVal * chartH).toInt()
            val passH  = totalH - failH
            // The green passed segment is drawn on top, spanning from the top of the stack down to
            // where the red failed segment begins at the bottom.
            if (passH > 0) sb.append("""<rect x="$x" y="${baseY - totalH}" width="$barW" height="$passH" fill="#22c55e" rx="2"/>""")
            if (failH > 0) sb.append("""<rect x="$x" y="${baseY - failH}" width="$barW" height="$failH" fill="#ef4444" rx="2"/>""")
            // Only even days get a date label, 7 of the 14, to keep the labels from overlapping.
            if (i % 2 == 0) sb.append("""<text x="${x + barW / 2}" y="${h - 6}" text-anchor="middle" font-size="9" fill="#9ca3af">${day.date}</text>""")
        }
        sb.append("</svg>")
        return sb.toString()
    }

    /**
     * The left padding leaves room for the value labels on the y axis. The plot area is 500 by 94
     * units.
     */
    private fun testTrendSvg(data: List<TestDay>): String {
        val w = 544; val h = 130
        val padL = 34; val padR = 10; val padT = 10; val padB = 26
        val chartW = w - padL - padR
        val chartH = h - padT - padB
        val maxVal = data.maxOf { it.total }.coerceAtLeast(1).toDouble()
        // With 14 points the x step divides by 13, so xOf(13) lands at 534, the right edge of the
        // plot. Clamping to 1 keeps a single point from dividing by zero.
        val n      = (data.size - 1).coerceAtLeast(1)
        fun xOf(i: Int) = padL + (i.toDouble() / n * chartW).toInt()
        // SVG y grows downward, so the value is subtracted from the baseline to put larger counts
        // higher.
        fun yOf(v: Int) = padT + chartH - (v / maxVal * chartH).toInt()
        val sb = StringBuilder()
        sb.append("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 $w $h" width="100%" style="display:block;">""")
        for (row in 0..3) {
            val y = padT + chartH * row / 3
            // Labels run from the maximum down to 0 in thirds, truncated. For example, the
            // sample's maximum of 171 gives 171, 114, 57 and 0.
            val label = (maxVal * (3 - row) / 3).toInt().toString()
            sb.append("""<line x1="${padL - 4}" y1="$y" x2="${w - padR}" y2="$y" stroke="#f3f4f6" stroke-width="1"/>""")
            sb.append("""<text x="${padL - 6}" y="${y + 4}" text-anchor="end" font-size="9" fill="#d1d5db">$label</text>""")
        }
        // The shaded area starts and ends on the baseline beneath the first and last points, so
        // the closed path fills the region under the total line.
        val areaPoints = buildString {
            append("M ${xOf(0)},${padT + chartH} ")
            data.indices.forEach { i -> append("L ${xOf(i)},${yOf(data[i].total)} ") }
            append("L ${xOf(data.size - 1)},${padT + chartH} Z")
        }
        sb.append("""<path d="$areaPoints" fill="#3b82f6" fill-opacity="0.08"/>""")
        val totalPts = data.indices.joinToString(" ") { i -> "${xOf(i)},${yOf(data[i].total)}" }
        sb.append("""<polyline points="$totalPts" fill="none" stroke="#3b82f6" stroke-width="2" stroke-linejoin="round"/>""")
        // Failures use the same scale as totals, so small failure counts stay close to the
        // baseline.
        val failPts = data.indices.joinToString(" ") { i -> "${xOf(i)},${yOf(data[i].failed)}" }
        sb.append("""<polyline points="$failPts" fill="none" stroke="#ef4444" stroke-width="1.5" stroke-linejoin="round" stroke-dasharray="4,3"/>""")
        // The markers are appended after both lines so they are painted on top of them.
        data.indices.forEach { i ->
            sb.append("""<circle cx="${xOf(i)}" cy="${yOf(data[i].total)}" r="2.5" fill="#ffffff" stroke="#3b82f6" stroke-width="1.5"/>""")
        }
        data.indices.filter { it % 2 == 0 }.forEach { i ->
            sb.append("""<text x="${xOf(i)}" y="${h - 6}" text-anchor="middle" font-size="9" fill="#9ca3af">${data[i].date}</text>""")
        }
        // The legend sits at fixed positions near the top right: the total key at x = 409 and the
        // failures key at x = 484.
        val lx = w - 135
        sb.append("""<line x1="$lx" y1="13" x2="${lx + 12}" y2="13" stroke="#3b82f6" stroke-width="2"/>""")
        sb.append("""<text x="${lx + 16}" y="17" font-size="10" fill="#6b7280">Total tests</text>""")
        val lx2 = w - 60
        sb.append("""<line x1="$lx2" y1="13" x2="${lx2 + 12}" y2="13" stroke="#ef4444" stroke-width="1.5" stroke-dasharray="4,3"/>""")
        sb.append("""<text x="${lx2 + 16}" y="17" font-size="10" fill="#6b7280">Failures</text>""")
        sb.append("</svg>")
        return sb.toString()
    }
}
