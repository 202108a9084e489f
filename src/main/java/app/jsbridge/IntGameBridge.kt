/*
 * Exposes native functions to an H5 game page in a WebView: each @JavascriptInterface method
 * either returns a value at once (device and app data, stored values) or starts work whose outcome
 * is sent back later as a `Listener.send(...)` script through the listener. The host calls
 * setActivity after construction; until then, methods needing an activity skip their work or
 * report failure, and context() falls back to the application context. Preferences reached through
 * spHelper hold the game URL, the domain list, account info and any key the page saves, and
 * saveKeyValue also starts syncs for certain keys. Image work runs in ioScope coroutines that
 * write fixed file names in the external Pictures dir, so preload and material-save calls must
 * finish before the share and synthesize calls that read those files.
 */
package app.jsbridge

import adjust.AdjustManager
import adjust.UserInfoSync
import android.app.content.ad.ShowAdPage
import android.app.content.ad.ThirdWebPage
import android.app.content.ad.WebHelper
import android.app.content.data.ReportData
import android.app.content.helper.OneSignalManager
import android.app.content.net.log.ReportLogManager
import android.app.content.utils.ext.ioScope
import android.app.content.utils.ext.isHttpUrl
import android.app.content.utils.ext.isSameHost
import android.app.content.utils.ext.appScope
import android.app.content.utils.ext.newIntent
import android.app.content.utils.ext.gotoOtherApp
import android.app.content.utils.ext.openBrowser
import android.app.content.utils.ext.openUrlByWebView
import android.app.content.utils.ext.parseJsonObject
import android.app.content.utils.ext.ternary
import android.app.content.utils.ext.shareText
import android.app.content.utils.ext.shareToWhatsApp
import android.app.content.utils.ext.spHelper
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.webkit.JavascriptInterface
import androidx.fragment.app.FragmentActivity
import channel.ChannelReader
import channelinfo.ChannelInfo
import com.onesignal.notifications.internal.common.NotificationHelper
import core.AppContextHolder
import epsdk.EpSdkPay
import files.FileUtils
import files.openFile
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import logging.Logger
import app.net.DownloadListener
import app.net.HttpDownloader
import network.AppInfo
import app.network.DeviceInfo
import network.EmulatorDetector
import network.GameConfig
import network.ImageUtils
import app.network.NetworkUtils
import app.network.SystemUtils
import org.json.JSONObject
import permission.PermissionUtils

/**
 * Native core of the H5 game page (logged as `IntGameCore`).
 *
 * Results and events go back to the page as `Listener.send('KEY', ...)` scripts
 * evaluated through the [BridgeListener].
 */
class IntGameBridge(private val listener: BridgeListener?) {
    /**
     * Host activity, null until setActivity; while null, activity-bound calls do nothing or send
     * their FAILED event.
     */
    private var activity: FragmentActivity? = null
    /**
     * Used only by refreshWebView; while null, refresh does nothing. setScreenOrientation uses the
     * host page's own helper, not this field.
     */
    private var webHelper: WebHelper? = null

    init {
        // Hands the listener to OneSignalManager so push events reach this page as script.
        OneSignalManager.setJsCallback(listener)
    }

    /**
     * Prefers the host activity, so intents and dialogs start from it; before setActivity they
     * start from the application context instead.
     */
    private fun context(): Context = activity ?: AppContextHolder.context

    fun setActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    fun onResume() {
        // Registers the listener again on each resume, so the callback held by OneSignalManager is
        // this bridge's listener while its page is in front.
        OneSignalManager.setJsCallback(listener)
    }

    fun onPause() {
    }

    @JavascriptInterface
    fun getOaid(): String = DeviceInfo.getOaid()

    @JavascriptInterface
    fun getAccountInfo(): String {
        // Empty string when nothing was saved by saveAccountInfo; the value itself is left out of
        // the log.
        val v = spHelper().getString("_int_sp_account_info", "")
        Logger.i(TAG, "getAccountInfo: ")
        return v
    }

    @JavascriptInterface
    fun switchGameUrl(): Boolean {
        // Comma-separated list of domains; an empty preference splits into one empty entry.
        val domainsStr = spHelper().readString("SP_GAME_DOMAINS")
        val list = domainsStr.split(",")
        val currentUrl = AppContextHolder.getGameUrl()
        // -1 when no listed domain shares a host with the current game URL.
        val idx = list.indexOfFirst { it.isSameHost(currentUrl) }
        // Example: list [a, b, c] with current host b gives idx 1 and picks c; from c it wraps to
        // a; with no match, idx -1 picks a. An empty preference gives a one-item list [""], which
        // fails the http check.
        Logger.i(TAG, "switchGameUrl: index=$idx")
        // Next domain after the current one, wrapping around to the first.
        val firstUrl = list[(idx + 1) % list.size]
        Logger.i(TAG, "switchGameUrl: $firstUrl")
        // Only a value that passes isHttpUrl is stored as SP_GAME_URL, and the same check is
        // returned, so true means a new URL was saved.
        if (firstUrl.isHttpUrl()) {
            Logger.i(TAG, "switchGameUrl: firstUrl=$firstUrl")
            spHelper().putString("SP_GAME_URL", firstUrl)
        }
        return firstUrl.isHttpUrl()
    }

    @JavascriptInterface
    fun saveGameUrl(url: String) {
        Logger.i(TAG, "saveGameUrl: $url")
        // Stored as given under the key that switchGameUrl also writes.
        spHelper().putString("SP_GAME_URL", url)
    }

    @JavascriptInterface
    fun goBack() {
        Logger.i(TAG, "goBack: ")
        // Runs on the WebView through the listener; with no history left, the back action closes
        // the host page. Nothing happens if the listener is null.
        listener?.runOnWebView {
            if (it.canGoBack()) {
                it.goBack()
            } else {
                activity?.finish()
            }
        }
    }

    @JavascriptInterface
    fun onWebViewLoadChanged(data: String) {
        Logger.i(TAG, "onWebViewLoadChanged: $data")
        try {
            // Opens ThirdWebPage with the URL and the isThirdGame flag; if building or starting
            // that intent throws, the catch sends the same extras through newIntent() instead.
            val intent = Intent(activity, ThirdWebPage::class.java)
            intent.putExtra("url", data)
            intent.putExtra("isThirdGame", true)
            activity?.startActivity(intent)
        } catch (e: Exception) {
            Logger.e(TAG, "onWebViewLoadChanged: ", e)
            val intent = newIntent()
            intent.putExtra("url", data)
            intent.putExtra("isThirdGame", true)
            activity?.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun preloadPromotionImage(imageUrl: String) {
        Logger.i(TAG, "preloadPromotionImage: $imageUrl")
        // Reports exactly one PRELOAD_PROMOTION_IMAGE_* event per call unless the coroutine is
        // cancelled.
        ioScope().launch {
            try {
                val act = activity
                // Permission is requested from the coroutine; no activity or a refusal ends the
                // call with FAILED.
                if (act == null || !PermissionUtils.requestPermission(act)) {
                    listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                // Fixed name, replaced on every call; shareToWhatsApp and shareToLine attach this
                // same file.
                val file = File(
                    FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
                    "promotion_share_img.jpg"
                )
                // Downloads to a file first, then copies it into place; the copy result chooses
                // SUCCEED or FAILED.
                val downloaded = FileUtils.saveRemote(imageUrl)
                if (FileUtils.copyFile(downloaded, file)) {
                    listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_SUCCEED');")
                } else {
                    listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
                }
            } catch (e: Exception) {
                // Any thrown error, including from download or copy, still reaches the page as
                // FAILED.
                e.printStackTrace()
                listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
            }
        }
    }

    @JavascriptInterface
    fun downloadFile(url: String) {
        // Returns at once; progress and the final outcome arrive through DownloadCallback as
        // EVENT_DOWNLOAD_FILE scripts.
        HttpDownloader.getInstance().download(url, DownloadCallback(this, url))
    }

    /**
     * Turns each download callback into one EVENT_DOWNLOAD_FILE event carrying a JSON object with
     * url, status and one status field. JSONObject.quote wraps it as a JS string literal, so the
     * page must parse it; onFailure(404) sends
     * "{\"url\":\"…\",\"status\":\"onFailure\",\"code\":404}".
     */
    private class DownloadCallback(private val owner: IntGameBridge, private val url: String) :
        DownloadListener {
        /**
         * Only progress is forwarded; total, current and completed are dropped.
         */
        override fun onProgress(total: Long, current: Long, progress: Long, completed: Boolean) {
            val data = JSONObject()
            data.put("url", url)
            data.put("status", "onProgress")
            data.put("progress", progress)
            owner.listener?.evaluate(String.format("Listener.send('EVENT_DOWNLOAD_FILE',%s);", JSONObject.quote(data.toString())))
        }

        override fun onSucceed(filePath: String) {
            val data = JSONObject()
            data.put("url", url)
            data.put("status", "onSucceed")
            data.put("path", filePath)
            owner.listener?.evaluate(String.format("Listener.send('EVENT_DOWNLOAD_FILE',%s);", JSONObject.quote(data.toString())))
        }

        override fun onFailure(code: Int) {
            val data = JSONObject()
            data.put("url", url)
            data.put("status", "onFailure")
            data.put("code", code)
            owner.listener?.evaluate(String.format("Listener.send('EVENT_DOWNLOAD_FILE',%s);", JSONObject.quote(data.toString())))
        }
    }

    @JavascriptInterface
    fun copyText(text: String) {
        Logger.i(TAG, "copyText: $text")
        SystemUtils.copyToClipboard(context(), text)
    }

    @JavascriptInterface
    fun clearCache() {
        Logger.i(TAG, "clearCache: ")
        SystemUtils.clearCache()
    }

    @JavascriptInterface
    fun getCopiedText(): String {
        // Window focus is logged because from Android 10 on the platform blocks clipboard reads by
        // an app without input focus.
        val str = SystemUtils.getClipboardText(context()).toString()
        Logger.i(
            TAG,
            "getCopiedText: hasWindowFocus=" + activity?.hasWindowFocus() + ",clipboardStr = " + str
        )
        return str
    }

    @JavascriptInterface
    fun close() {
        Logger.i(TAG, "close: ")
        activity?.finish()
    }

    @JavascriptInterface
    fun exitApp() {
        activity?.finish()
        // exitProcess does not return, so finish() only gets to start before the process ends.
        exitProcess(-1)
    }

    @JavascriptInterface
    fun openUrlByWebView(url: String) {
        Logger.i(TAG, "openUrlByWebView: $url")
        context().openUrlByWebView(url)
    }

    @JavascriptInterface
    fun openUrlByBrowser(url: String) {
        Logger.i(TAG, "openUrlByBrowser: $url")
        context().openBrowser(url)
    }

    @JavascriptInterface
    fun openApp(scheme: String, fallbackUrl: String) {
        Logger.i(TAG, "openApp: scheme=$scheme,fallbackUrl=$fallbackUrl")
        context().gotoOtherApp(scheme, fallbackUrl)
    }

    @JavascriptInterface
    fun installApk(apk: String) {
        // Nothing happens before setActivity, since installing needs an activity for the
        // permission flow.
        activity?.let { PermissionUtils.installApk(it, apk) }
    }

    @JavascriptInterface
    fun shareUrl(url: String) {
        Logger.i(TAG, "shareUrl: $url")
        context().shareText(url)
    }

    @JavascriptInterface
    fun shareToWhatsApp(text: String) {
        Logger.i(TAG, "shareToWhatsApp: $text")
        // Attaches the image left by preloadPromotionImage; if that never succeeded, the file may
        // be missing.
        val file = File(
            FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
            "promotion_share_img.jpg"
        )
        // Share type is fixed at 2 with a fixed target package; shareToLine reaches the same
        // helper with caller-chosen values.
        context().shareToWhatsApp(2, text, file, "com.whatsapp")
    }

    @JavascriptInterface
    fun shareToLine(type: Int, packageName: String, text: String) {
        Logger.i(TAG, "shareToLine: packageName=$packageName,$text")
        // An empty package name falls back to the default package string; any other value is used
        // as is.
        val targetPackage = if (packageName.isEmpty()) "jp.naver.line.android" else packageName
        val file = File(
            FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
            "promotion_share_img.jpg"
        )
        context().shareToWhatsApp(type, text, file, targetPackage)
    }

    @JavascriptInterface
    fun savePromotionMaterial(materialUrl: String) {
        Logger.i(TAG, "savePromotionMaterial: $materialUrl")
        // Same flow as preloadPromotionImage, but it writes promotion_material.jpg, which
        // synthesizePromotionImage then uses as its background.
        ioScope().launch {
            try {
                val act = activity
                if (act == null || !PermissionUtils.requestPermission(act)) {
                    listener?.evaluate("Listener.send('SAVE_PROMOTION_MATERIAL_FAILED');")
                    return@launch
                }
                val file = File(
                    FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
                    "promotion_material.jpg"
                )
                val downloaded = FileUtils.saveRemote(materialUrl)
                if (FileUtils.copyFile(downloaded, file)) {
                    listener?.evaluate("Listener.send('SAVE_PROMOTION_MATERIAL_SUCCEED');")
                } else {
                    listener?.evaluate("Listener.send('SAVE_PROMOTION_MATERIAL_FAILED');")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.evaluate("Listener.send('SAVE_PROMOTION_MATERIAL_FAILED');")
            }
        }
    }

    @JavascriptInterface
    fun synthesizePromotionImage(
        qrCodeUrl: String,
        qrCodeSize: Float,
        offsetX: Float,
        offsetY: Float
    ) {
        Logger.i(
            TAG, "synthesizePromotionImage: " +
                    "qrCodeUrl=" + qrCodeUrl +
                    ",size=" + qrCodeSize + ",x=" + offsetX + ",y=" + offsetY
        )
        // Draws a QR code over the saved promotion material and stores the result in the gallery,
        // reporting one SYNTHESIZE_PROMOTION_IMAGE_* event.
        ioScope().launch {
            try {
                val act = activity
                if (act == null || !PermissionUtils.requestPermission(act)) {
                    listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                // The size is cut to an Int for both sides; 240.9 gives a 240 by 240 code.
                val qrCodeBitmap = ImageUtils.createQrBitmap(
                    qrCodeUrl, qrCodeSize.toInt(), qrCodeSize.toInt()
                )
                val materialFile = File(
                    FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
                    "promotion_material.jpg"
                )
                // Decodes the file from savePromotionMaterial and places the QR code at offsetX,
                // offsetY.
                val result: Bitmap? = ImageUtils.compose(
                    BitmapFactory.decodeFile(materialFile.absolutePath),
                    qrCodeBitmap,
                    offsetX, offsetY
                )
                // A null temp file means nothing could be written, which is reported as FAILED.
                val tmp: File? = ImageUtils.saveBitmap(result)
                if (tmp != null) {
                    if (FileUtils.saveToGallery(tmp)) {
                        listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_SUCCEED');")
                    } else {
                        listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                    }
                    // The temp file is deleted whether or not the gallery save worked.
                    tmp.delete()
                } else {
                    listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                }
                // Frees the composed bitmap's pixels; it must not be used after this line.
                result?.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
            }
        }
    }

    @JavascriptInterface
    fun saveImage(url: String) {
        Logger.i(TAG, "saveImage: $url")
        ioScope().launch {
            try {
                val act = activity
                if (act == null || !PermissionUtils.requestPermission(act)) {
                    listener?.evaluate("Listener.send('SAVE_IMAGE_FAILED');")
                    return@launch
                }
                // Unlike the promotion methods, no fixed file is kept; the downloaded file goes
                // straight to the gallery.
                val imageFile = FileUtils.saveRemote(url)
                if (FileUtils.saveToGallery(imageFile)) {
                    listener?.evaluate("Listener.send('SAVE_IMAGE_SUCCEED');")
                } else {
                    listener?.evaluate("Listener.send('SAVE_IMAGE_FAILED');")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.evaluate("Listener.send('SAVE_IMAGE_FAILED');")
            }
        }
    }

    @JavascriptInterface
    fun choosePhoto(types: String) {
        // Waits for openFile's picker result inside the coroutine, then sends CHOOSE_PHOTO_RESULT
        // exactly once.
        appScope().launch {
            var files: List<String> = emptyList()
            val act = activity
            if (act != null) {
                // A null result, like a missing activity, leaves the list empty.
                files = openFile(act, types, "image/*") ?: emptyList()
            }

            // The list's toString form is sent, not JSON: ["/x/a.jpg"] becomes "[/x/a.jpg]" and an
            // empty list becomes "[]".
            listener?.evaluate("Listener.send('CHOOSE_PHOTO_RESULT'," + JSONObject.quote(files.toString()) + ");")
        }
    }

    @JavascriptInterface
    fun getPackageName(): String {
        val packageName = AppInfo.getPackageName()
        Logger.i(TAG, "getPackageName: $packageName")
        return packageName
    }

    fun setWebHelper(helper: WebHelper?) {
        this.webHelper = helper
    }

    @JavascriptInterface
    fun getWalletData(key: String): String {
        val data = ChannelReader.getWalletData(context(), key)
        Logger.i(TAG, "getWalleData: $key=$data")
        return data
    }

    @JavascriptInterface
    fun getReferId(): String? {
        val refer = ChannelReader.getReferId(context())
        Logger.i(TAG, "getReferID: $refer")
        return refer
    }

    @JavascriptInterface
    fun getAgentId(): String? {
        val agent = ChannelReader.getAgentId(context())
        Logger.i(TAG, "getAgentID: $agent")
        return agent
    }

    @JavascriptInterface
    fun getSdkVersion(): Int = android.os.Build.VERSION.SDK_INT

    @JavascriptInterface
    fun setScreenOrientation(orientation: Int, keep: String) {
        Logger.i(TAG, "setScreenOrientation: $orientation")
        activity?.let { act ->
            SystemUtils.setOrientation(act, orientation.toString())
            if (keep == "1") {
                // Persists the game orientation only when keep is "1": orientation 0 saves
                // "landscape", any other value saves "portrait".
                SystemUtils.setGameOrientation((orientation == 0).ternary("landscape", "portrait"))
            }
            // After a rotation, ShowAdPage has its own helper's menu reset.
            if (act is ShowAdPage) {
                Logger.i(TAG, "setScreenOrientation: resetWebMenu")
                act.webHelper.resetWebMenu()
            }
        }
    }

    @JavascriptInterface
    fun getBuildVersion(): String {
        Logger.i(TAG, "getBuildVersion: ${AppInfo.getBuildVersion()}")
        return AppInfo.getBuildVersion()
    }

    @JavascriptInterface
    fun getUserAgent(): String = NetworkUtils.getUserAgent()

    @JavascriptInterface
    fun getGoogleAdId(): String? {
        Logger.i(TAG, "getGoogleADID: ")
        return AdjustManager.getGoogleAdId()
    }

    @JavascriptInterface
    fun setAdjustId(adjustId: String) {
        AdjustManager.setAdjustId(context(), adjustId)
    }

    @JavascriptInterface
    fun getAdjustDeviceId(): String? {
        Logger.i(TAG, "getAdjustDeviceID: ")
        return AdjustManager.getAdjustDeviceId()
    }

    @JavascriptInterface
    fun setAdjustEventToken(token: String?) {
        AdjustManager.setAdjustEventToken(token)
    }

    @JavascriptInterface
    fun sendAdjustEvent(token: String, json: String) {
        AdjustManager.sendAdjustEvent(token, json)
    }

    @JavascriptInterface
    fun setAdjustChannel(channel: String?) {
        AdjustManager.setAdjustChannel(channel)
    }

    @JavascriptInterface
    fun setAdjustParam(param: String?) {
        AdjustManager.setAdjustParam(param)
    }

    @JavascriptInterface
    fun getIDFA(): String {
        Logger.i(TAG, "getIDFA: ")
        // Always returns an empty string.
        return ""
    }

    @JavascriptInterface
    fun getDeviceID(): String? {
        val deviceId = DeviceInfo.getDeviceId()
        Logger.i(TAG, "getDeviceID: $deviceId")
        return deviceId
    }

    @JavascriptInterface
    fun isOneSignalEnabled(): Boolean {
        val enabled = NotificationHelper.areNotificationsEnabled(context())
        Logger.i(TAG, "[OneSignal] areNotificationsEnabled: $enabled")
        return enabled
    }

    @JavascriptInterface
    fun openOneSignalPush(appId: String) {
        Logger.i(TAG, "[OneSignal] openOneSignalPush: $appId")
        activity?.let { OneSignalManager.openPushPrompt(it, appId) }
    }

    @JavascriptInterface
    fun getCommonData(): String {
        val data = JSONObject()
        try {
            // If a getter throws, the JSON keeps only the fields put before it, so the page may
            // get "{}".
            data.put("gsf_id", DeviceInfo.getGsfId())
            data.put("android_id", DeviceInfo.getAndroidId())
            Logger.i(TAG, "commonData: $data")
        } catch (e: Exception) {
            Logger.e(TAG, "commonData: ", e)
        }
        return data.toString()
    }

    @JavascriptInterface
    fun getClientVersionCode(): Int {
        val versionCode = AppInfo.getVersionCode()
        Logger.i(TAG, "getClientVersionCode: $versionCode")
        return versionCode
    }

    @JavascriptInterface
    fun getDeviceConfig(): String? = DeviceInfo.getDeviceConfig()

    @JavascriptInterface
    fun getBrand(): String? {
        Logger.i(TAG, "getBrand: ${AppContextHolder.getBrand()}")
        return AppContextHolder.getBrand()
    }

    @JavascriptInterface
    fun getChannel(): String? {
        Logger.i(TAG, "getChannel: ${ChannelInfo.instance.channel()}")
        return ChannelInfo.instance.channel()
    }

    @JavascriptInterface
    fun getTDTargetCountry(): String? {
        Logger.i(TAG, "getTDTargetCountry: ")
        return GameConfig.getTdTargetCountry()
    }

    @JavascriptInterface
    fun reportEvent(eventType: String, content: String) {
        try {
            // Missing keys read as "" or false through the opt getters; extra is a nested JSON
            // string parsed a second time.
            val data = content.parseJsonObject()
            val message = data.optString("message")
            val reportData = ReportData(eventType, message)
            reportData.user_id = data.optString("user_id")
            reportData.need_log = data.optBoolean("need_log")
            reportData.need_network = data.optBoolean("need_network")
            reportData.extra = data.optString("extra").parseJsonObject()
            ReportLogManager.getInstance().sendReportLogs(reportData)
        } catch (e: Exception) {
            // A parse or send error drops the report; the page is not told.
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun getUserId(): String? = spHelper().userId

    @JavascriptInterface
    fun getBridgeVersion(): Int {
        Logger.i(TAG, "getBridgeVersion: 10")
        // Fixed value, returned on every call.
        return 10
    }

    @JavascriptInterface
    fun getAppPackageName(): String? {
        val packageName = AppInfo.getPackageName()
        Logger.i(TAG, "getPackageName: $packageName")
        return packageName
    }

    @JavascriptInterface
    fun launchEpSdkPay(json: String) {
        Logger.i(TAG, "launchEpSdkPay: $json")
        // When the SDK is not ready, the call returns with no event, so the page should check
        // isSdkReady first.
        if (!isSdkReady()) return
        EpSdkPay.getInstance().pay(context(), json) { result ->
            Logger.i(TAG, "launchEpSdkPay: result=$result")
            // The result chooses the event name, and the request JSON is echoed back as a quoted
            // string so the page can match the reply to its call.
            val event = if (result) "LAUNCH_EPSDKPAY_SUCCESS" else "LAUNCH_EPSDKPAY_FAIL"
            listener?.evaluate(String.format("Listener.send('%s',%s);", event, JSONObject.quote(json)))
        }
    }

    @JavascriptInterface
    fun isPayAvailable(): Boolean =
        EpSdkPay.getInstance().isPayAvailable(context())

    @JavascriptInterface
    fun isSdkReady(): Boolean = EpSdkPay.getInstance().isSdkReady()

    @JavascriptInterface
    fun isTestMode(): Boolean = false

    @JavascriptInterface
    fun isRooted(): Boolean = false

    @JavascriptInterface
    fun isDebugMode(): Boolean = false

    @JavascriptInterface
    fun isEmulator(): Boolean {
        val emulator = EmulatorDetector.isEmulator()
        Logger.d(TAG, "isEmulator: $emulator")
        return emulator
    }

    @JavascriptInterface
    fun saveAccountInfo(plainText: String) {
        Logger.i(TAG, "saveAccountInfo: ")
        // Plaintext (no encryption).
        spHelper().putString("_int_sp_account_info", plainText)
    }

    @JavascriptInterface
    fun saveKeyValue(key: String, value: String) {
        // Empty keys are ignored, so nothing is stored under "".
        if (key.isEmpty()) return
        spHelper().putString(key, value)

        // Only the first matching branch runs; any other key is just stored.
        when {
            // Either identity key syncs user info and the OneSignal user.
            key == GameConfig.getUserIdKey() || key == GameConfig.getTokenKey() -> {
                UserInfoSync.sync()
                OneSignalManager.syncUser()
            }

            // Suffix match, so a key such as "123_cur_month_lv" syncs only the OneSignal user.
            key.endsWith("_cur_month_lv") ||
                    key.endsWith("_last_month_lv") ||
                    key.endsWith("_latest_recharge") -> {
                OneSignalManager.syncUser()
            }

            key == GameConfig.getConfigKey() -> {
                // A change to the configured key makes AdjustManager reread its settings.
                AdjustManager.onConfigChanged()
            }
        }
    }

    @JavascriptInterface
    fun getSavedValue(key: String): String {
        // Returns "" for an empty key without reading preferences; a missing key also yields "".
        if (key.isEmpty()) {
            return ""
        }
        return spHelper().getString(key, "")
    }

    @JavascriptInterface
    fun saveLongValue(value: Long) {
        // Despite the general name, the value goes only to DeviceInfo.setGsfId and is not written
        // to preferences.
        DeviceInfo.setGsfId(value)
    }

    @JavascriptInterface
    fun setPs(ps: String) {
        DeviceInfo.setPs(ps)
    }

    @JavascriptInterface
    fun trackEvent(event: String?) {
        AdjustManager.trackEvent(event)
    }

    @JavascriptInterface
    fun refreshWebView() {
        Logger.i(TAG, "refresh: ")
        // Reload goes through webHelper on the WebView's thread; nothing happens if either the
        // listener or the helper is null.
        listener?.runOnWebView { webHelper?.reload() }
    }

    @JavascriptInterface
    fun loadUrl(url: String) {
        Logger.i(TAG, "loadUrl: $url")
        listener?.runOnWebView { it.loadUrl(url) }
    }

    @JavascriptInterface
    fun sendFeedback(id: String, emails: String, message: String) {
        // Uses ReportData's three-argument form, whereas reportEvent builds it from an event type
        // and a message.
        AppContextHolder.sendFeedback(ReportData(id, emails, message))
    }

    companion object {
        private const val TAG = "IntGameCore"
    }
}
