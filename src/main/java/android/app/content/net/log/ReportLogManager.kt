/*
 * Sends event reports to a remote endpoint and, when the report asks for logs, uploads zipped
 * recent logs to a presigned URL it gets back. sendReportLogs first stores the event in logStore
 * on the app scope. It then goes through reportWithCallback, ensureConfig and fetchConfigIfNeeded,
 * which fetches a ReportConfig only when the channel is set and no voucher host is known yet.
 * sendReportData then posts through ReportApi, and handleResponse and handleUploadResponse finish
 * the chain. The singleton's config field is the state these calls share: applyConfig replaces it,
 * and hasVoucherHost and sendReportData read it. sendAndAwait wraps the callback chain as a
 * suspend call, and scheduleErrorReports hands work to a WorkManager job.
 */
package android.app.content.net.log

import android.app.content.data.ReportConfig
import android.app.content.data.ReportData
import android.app.content.utils.ext.appScope
import android.app.content.utils.ext.logStore
import android.app.content.utils.ext.toJson
import androidx.work.BackoffPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import api.ReportApi
import callback.RefreshCallback
import app.network.LogUtils
import channelinfo.ChannelInfo
import common.ProcessUtils
import core.AppContextHolder
import files.PathUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import logging.Logger
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

class ReportLogManager private constructor() {

    /**
     * Replaced only when a config fetch returns non-null; until then every report depends on
     * whatever this default holds.
     */
    private var config = ReportConfig()

    companion object {
        // The synchronized lazy delegate builds one instance on the first getInstance call, even
        // when threads race.
        private val lazyInstance: ReportLogManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            createInstance()
        }

        fun getInstance(): ReportLogManager {
            return lazyInstance
        }

        private fun createInstance(): ReportLogManager {
            return ReportLogManager()
        }

        internal fun reportWithCallback(
            self: ReportLogManager,
            data: ReportData,
            callback: ((Boolean, JSONObject) -> Unit)?,
        ) {
            self.ensureConfig(data, callback)
        }

        private fun applyConfig(
            callback: ((Boolean) -> Unit)?,
            self: ReportLogManager,
            config: ReportConfig?,
        ) {
            // A null fetch result keeps the old config and reports not ready. A non-null config
            // that lacks a voucher host is stored but still yields false.
            if (config == null) {
                callback?.invoke(false)
            } else {
                self.config = config
                callback?.invoke(self.hasVoucherHost())
            }
        }

        private fun sendReportData(
            self: ReportLogManager,
            data: ReportData,
            callback: ((Boolean, JSONObject) -> Unit)?,
            configReady: Boolean,
        ) {
            if (configReady) {
                ReportApi.getInstance().send(self.config, data) {
                        response -> handleResponse(callback, response)
                }
            } else {
                // Passing an empty JSONObject makes handleUploadResponse take its failure path.
                callback?.invoke(false, JSONObject())
            }
        }

        private fun handleResponse(
            callback: ((Boolean, JSONObject) -> Unit)?,
            response: JSONObject?,
        ) {
            // Any non-null response counts as success, whatever its contents.
            if (response == null) {
                callback?.invoke(false, JSONObject())
            } else {
                callback?.invoke(true, response)
            }
        }
    }

    fun hasVoucherHost(): Boolean {
        return !config.voucher.host.isNullOrEmpty()
    }

    fun scheduleErrorReports() {
        // Outside the main process nothing is enqueued, so only one process schedules the worker.
        if (!ProcessUtils.isMainProcess(AppContextHolder.context)) {
            Logger.w("HmacManager", "dealErrorReports: 非主进程不执行此方法～")
            return
        }
        val workRequest = OneTimeWorkRequest.Builder(HmacLogWorker::class.java)
            .addTag("HmacLogWorker")
            .setInitialDelay(5, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10000, TimeUnit.MILLISECONDS)
            .build()
        // WorkManager.getInstance throws IllegalStateException when WorkManager is not
        // initialized; the request is then only logged and dropped.
        try {
            WorkManager.getInstance(AppContextHolder.context).enqueue(workRequest)
        } catch (e: IllegalStateException) {
            Logger.e("HmacManager", "dealErrorReports: ", e)
        }
    }

    fun sendActiveFeedback(
        data: ReportData,
        refreshMessage: RefreshCallback<Unit>?
    ) {
        // Forcing need_log sends this report down the log-upload path. The completion block runs
        // on success and on failure alike.
        data.need_log = true
        data.need_network = true
        data.event_type = "Shell_Active_Feedback"
        sendReportLogs(data) {
            AppContextHolder.attachChannel(data)
            refreshMessage?.invoke()
        }
    }

    /**
     * 上报数据，可含日志，json格式
     * @param data 上报数据
     */
    fun sendReportLogs(
        data: ReportData,
        callback: ((Boolean) -> Unit)? = null,
    ) {
        appScope().launch {
            // The event is saved before sending, so a record stays even if every later step fails;
            // only markUploaded flags it as sent.
            logStore().saveLog(data.event_id, data.toJson())
            reportWithCallback(this@ReportLogManager, data) { success, response ->
                handleUploadResponse(data, callback, success, response)
            }
        }
    }

    fun fetchConfigIfNeeded(
        callback: ((Boolean) -> Unit)?,
    ) {
        // With no channel, the method answers false without any network call.
        if (ChannelInfo.instance.channel().isEmpty()) {
            callback?.invoke(false)
            return
        }

        // A known voucher host skips the fetch, so the config is fetched at most until one with a
        // host is stored.
        if (hasVoucherHost()) {
            callback?.invoke(true)
            return
        }

        ReportApi.getInstance().fetchConfig { config ->
            applyConfig(callback, this, config)
        }
    }

    /**
     * Each path in handleUploadResponse and UploadCallback invokes the callback once, which
     * resumes the coroutine with the result.
     */
    suspend fun sendAndAwait(data: ReportData): Boolean = suspendCancellableCoroutine { cont ->
        sendReportLogs(data, ResumeCallback(cont))
    }

    private fun ensureConfig(
        data: ReportData,
        callback: ((Boolean, JSONObject) -> Unit)?,
    ) {
        fetchConfigIfNeeded { configReady ->
            sendReportData(this, data, callback, configReady)
        }
    }

    private class ResumeCallback(
        private val cont: CancellableContinuation<Boolean>,
    ) : (Boolean) -> Unit {
        override fun invoke(success: Boolean) {
            cont.resume(success)
        }
    }

    // Without logs the report is finished here; otherwise the zipped logs go to the presigned URL.
    private fun handleUploadResponse(
        data: ReportData,
        callback: ((Boolean) -> Unit)?,
        success: Boolean,
        response: JSONObject,
    ) {
        Logger.d("HmacManager", "sendReportLogs: $success,$response")
        if (!data.need_log) {
            if (success) logStore().markUploaded(data.event_id)
            callback?.invoke(success)
            return
        }

        // A missing presigned_upload object gives an empty url, which leads to the failure branch
        // even when success is true.
        val presignedUpload = response.optJSONObject("presigned_upload") ?: JSONObject()
        val url = presignedUpload.optString("url")
        val presignedKey = presignedUpload.optString("key")
        if (success && !url.isNullOrEmpty()) {
            Logger.d("HmacManager", "sendReportLogs: presignedKey=$presignedKey")
            val file = File(LogUtils.zipRecentLogs())
            // The report carries the presigned key, not the upload URL.
            data.url = presignedKey
            PathUtils.uploadFile(
                url,
                file,
                UploadCallback(callback, data)
            )
        } else {
            Logger.d("HmacManager", "sendReportLogs: sendReport with log failed~")
            callback?.invoke(false)
        }
    }

    private class UploadCallback(
        private val callback: ((Boolean) -> Unit)?,
        private val data: ReportData,
    ) : PathUtils.UploadListener {
        override fun onSuccess() {
            Logger.d("HmacManager", "sendReportLogs uploadLogs onSuccess: ")
            // The caller is told of success before the event is marked uploaded.
            callback?.invoke(true)
            logStore().markUploaded(data.event_id)
        }

        override fun onFailure(e: IOException) {
            Logger.e("HmacManager", "sendReportLogs uploadLogs onFailure: ", e)
            // A failed upload leaves the stored event unmarked.
            callback?.invoke(false)
        }
    }
}
