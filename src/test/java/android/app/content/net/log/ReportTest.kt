/*
 * Exercises the report pipeline: ReportLogManager sending ReportData, the feedback form, the
 * HmacLogWorker retry path, the Logger's day files and zip, and bridge and browser failures that
 * file reports. Most tests run inside serve, whose server records requests, JSON reports and
 * uploads, and serves files placed under the cache dir's served folder. send wraps the callback
 * API in a blocking call, and pending checks whether the log store still holds a report's event id
 * among its unsent logs. A report stays pending until it is sent, and when need_log is set that
 * includes uploading its zipped logs.
 */
package android.app.content.net.log

import android.app.content.data.ReportData
import android.app.content.utils.ext.logStore
import android.app.content.utils.ext.openBrowser
import android.app.content.utils.ext.spHelper
import android.net.ConnectivityManager
import android.widget.EditText
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.jsbridge.IntGameBridge
import app.network.LogUtils
import com.cocos.game.FeedbackActivity
import com.cocos.game.R
import com.cocos.game.RecordingListener
import com.cocos.game.app
import com.cocos.game.serve
import com.cocos.game.validatedNetwork
import com.cocos.game.waitFor
import logging.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val manager get() = ReportLogManager.getInstance()

    private fun send(data: ReportData): Boolean {
        var result: Boolean? = null
        // The callback may come after sendReportLogs returns, so the result is polled until it is
        // set rather than read straight away.
        manager.sendReportLogs(data) { result = it }
        waitFor("report") { result != null }
        return result!!
    }

    private fun pending(data: ReportData) = logStore().pendingLogs().any { it.contains(data.event_id) }

    /**
     * Builds the yyyyMMdd stamp used in the Logger's file names for the local date daysAgo days
     * back, where 86,400,000 ms is one day.
     */
    private fun day(daysAgo: Int) = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    /**
     * Reads entry names until nextEntry returns null.
     */
    private fun zipNames(bytes: ByteArray) = ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
        generateSequence { zip.nextEntry?.name }.toList()
    }

    @Test
    fun feedbackFormChecksInputThenSendsTheReportWithTheZippedLogs() = serve { server ->
        val act = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // Holds the dialog that is showing right after the last tap, so a later assertion can
        // check it was dismissed.
        var loading: android.app.Dialog? = null
        // The first three calls each fail, on a bad email, an empty message and then no validated
        // network, so each shows only a toast and sends nothing.
        fun submit(email: String, message: String) {
            act.findViewById<EditText>(R.id.etId).setText("42")
            act.findViewById<EditText>(R.id.etEmail).setText(email)
            act.findViewById<EditText>(R.id.etMessage).setText(message)
            act.findViewById<android.view.View>(R.id.btnFeedback).performClick()
            // Taken before the looper runs: on loopback the report may be done within the idle.
            loading = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            com.cocos.game.idle()
        }
        submit("not-an-email", "it broke")
        submit("player@mail.test", "")
        submit("player@mail.test", "it broke")
        assertEquals(3, ShadowToast.shownToastCount())
        assertTrue(server.requests.isEmpty())

        // The form sends only once the network reports as validated.
        validatedNetwork()
        submit("player@mail.test", "it broke")
        assertNotNull("the loading dialog shows at the tap", loading)
        waitFor("alert") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The loading dialog shown at the tap must be gone by the time the result alert appears.
        assertFalse(loading!!.isShowing)
        val report = server.reports.single()
        assertEquals("Shell_Active_Feedback", report.getString("event_type"))
        assertEquals("42/player@mail.test/it broke", "${report["id"]}/${report["email"]}/${report["message"]}")
        assertTrue(report.getBoolean("need_log") && report.getJSONObject("network").getBoolean("isNetConnected"))
        // Only today's log file exists here, so the zip uploaded as logs/<event_id>.zip holds the
        // single entry log/log_<today>.txt.
        assertEquals(listOf("log/log_${day(0)}.txt"), zipNames(server.uploads.getValue("logs/${report["event_id"]}.zip")))
    }

    @Test
    fun reportNeedsAChannelFetchesTheConfigOnceAndIsKeptUntilSent() = serve { server ->
        spHelper().putString("SP_CHANNEL_FILE", "missing.json")
        val lost = ReportData("E1", "m")
        assertFalse(send(lost))
        assertTrue(server.requests.isEmpty())

        spHelper().putString("SP_CHANNEL_FILE", "channel.json")
        val sent = listOf(ReportData("E2", "m"), ReportData("E3", "m"))
        assertTrue(sent.all { send(it) })
        // Two sends with a working channel file share a single config GET, so the config is
        // fetched once and reused.
        assertEquals(1, server.requests.count { it == "GET /api/config" })
        assertEquals(listOf("E2", "E3"), server.reports.map { it.getString("event_type") })
        // The report that failed earlier is still pending, while both sent reports were cleared.
        assertTrue(pending(lost))
        assertFalse(sent.any { pending(it) })
    }

    @Test
    fun httpErrorEmptyBodyAndNetworkFailureEachFailTheReport() = serve { server ->
        spHelper().putString("SP_REPORT_URL", server.baseUrl + "files/")
        assertFalse(send(ReportData("E", "404")))
        File(app.cacheDir, "served/config").writeText("")
        assertFalse(send(ReportData("E", "empty")))
        spHelper().putString("SP_REPORT_URL", "http://127.0.0.1:9/")
        assertFalse(send(ReportData("E", "refused")))
        assertTrue(server.reports.isEmpty())
    }

    @Test
    fun failedUploadKeepsTheReportAndTheWorkerRetriesUntilSent() = serve { server ->
        server.presignTtlMillis = -1
        val data = ReportData("E", "m").apply { need_log = true }
        assertFalse(send(data))
        assertTrue(server.uploads.isEmpty() && pending(data))

        fun runWorker(): ListenableWorker.Result {
            // startWork returns a future, and it is polled because the worker finishes
            // asynchronously.
            val result = TestListenableWorkerBuilder<HmacLogWorker>(app).build().startWork()
            waitFor("worker") { result.isDone }
            return result.get()
        }
        // While the upload still fails the worker asks for a retry; once the presign lifetime is a
        // minute, it succeeds.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        server.presignTtlMillis = 60_000
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The upload callback resumes the worker first and marks the report uploaded after.
        waitFor("report marked uploaded") { !pending(data) }
        // Exactly one zip was uploaded, named after the report's event id.
        assertEquals(setOf("logs/${data.event_id}.zip"), server.uploads.keys)
    }

    @Test
    fun networkAvailableSchedulesTheRetryWorker() {
        // A synchronous test WorkManager makes enqueued work visible at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Firing onAvailable on every registered network callback must enqueue exactly one request
        // tagged HmacLogWorker.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("HmacLogWorker").get().size)
    }

    @Test
    fun loggerWritesTheDayFileAndTheZipTakesTheLastThreeDays() {
        // Logger.i goes both to logcat and to today's day file, in the "I/tag: message" form.
        Logger.i("ReportTest", "hello")
        assertTrue(ShadowLog.getLogsForTag("ReportTest").any { it.msg == "hello" })
        val dir = File(Logger.getLogDir())
        assertTrue(File(dir, "log_${day(0)}.txt").readText().contains("I/ReportTest: hello"))
        // Files from two and three days back are added; the zip must keep today's and the
        // two-day-old file and drop the three-day-old one.
        File(dir, "log_${day(2)}.txt").writeText("two days ago")
        File(dir, "log_${day(3)}.txt").writeText("three days ago")
        val names = zipNames(File(LogUtils.zipRecentLogs()).readBytes())
        assertEquals(setOf("log/log_${day(0)}.txt", "log/log_${day(2)}.txt"), names.toSet())
    }

    @Test
    fun pageReportsAndFeedbackReachTheServer() = serve { server ->
        val bridge = IntGameBridge(RecordingListener())
        // extra arrives as a JSON string inside the payload and must reach the report as a nested
        // object, so extra.level reads 3; need_network adds the network block and need_log stays
        // false.
        bridge.reportEvent("Game_Error", """{"message":"boom","user_id":"u1","need_network":true,"extra":"{\"level\":3}"}""")
        waitFor("report") { server.reports.size == 1 }
        val report = server.reports[0]
        assertEquals("boom/u1/3", "${report["message"]}/${report["user_id"]}/${report.getJSONObject("extra")["level"]}")
        assertTrue(report.has("network") && !report.getBoolean("need_log"))

        // Bridge feedback uploads a zip and files a Shell_Active_Feedback report after the
        // Game_Error one.
        bridge.sendFeedback("42", "player@mail.test", "help")
        waitFor("upload") { server.uploads.size == 1 }
        assertEquals("Shell_Active_Feedback/42", "${server.reports[1]["event_type"]}/${server.reports[1]["id"]}")
    }

    @Test
    fun emptyBrowserUrlIsReportedAndTracked() = serve { server ->
        app.openBrowser("")
        waitFor("report") { server.reports.isNotEmpty() }
        assertEquals("App_OpenBrowser_Failed: Open the Url is empty?", server.reports[0].let { "${it["event_type"]}: ${it["message"]}" })
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg.startsWith("ta_app_openBrowser_Failed") })
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
