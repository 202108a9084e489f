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
import android.app.content.utils.ext.mainScope
import android.app.content.utils.ext.newIntent
import android.app.content.utils.ext.openAppStore
import android.app.content.utils.ext.openBrowser
import android.app.content.utils.ext.openUrlByWebView
import android.app.content.utils.ext.parseJson
import android.app.content.utils.ext.pick
import android.app.content.utils.ext.shareText
import android.app.content.utils.ext.shareToWhatsApp
import android.app.content.utils.ext.spHelper
import android.app.content.utils.ext.toIntOrDefault
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import channel.ChannelReader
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
import prefs.readString

/**
 * Native core of the H5 game page (logged as `IntGameCore`).
 *
 * Results and events go back to the page as `Listener.send('KEY', ...)` scripts
 * evaluated through the [BridgeListener].
 */
class IntGameBridge(private val listener: BridgeListener?) {
    private var activity: FragmentActivity? = null
    private var webHelper: WebHelper? = null

    init {
        OneSignalManager.setJsCallback(listener)
    }

    private fun context(): Context = activity ?: AppContextHolder.getContext()

    fun setActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    fun onResume() {
    }

    fun onPause() {
    }

    fun getOaid(): String = DeviceInfo.getOaid()

    fun getAccountInfo(): String {
        val v = spHelper().getString("_int_sp_account_info", "")
        Logger.i(TAG, "getAccountInfo: ")
        return v
    }

    fun switchGameUrl(): Boolean {
        val domainsStr = spHelper().readString("SP_GAME_DOMAINS")
        val list = domainsStr.split(",")
        val currentUrl = AppContextHolder.getGameUrl()
        val idx = list.indexOfFirst { it.isSameHost(currentUrl) }
        Logger.i(TAG, "switchGameUrl: index=$idx")
        // Next domain after the current one, wrapping around to the first.
        val firstUrl = list[(idx + 1) % list.size]
        Logger.i(TAG, "switchGameUrl: $firstUrl")
        if (firstUrl.isHttpUrl()) {
            Logger.i(TAG, "switchGameUrl: firstUrl=$firstUrl")
            spHelper().putString("SP_GAME_URL", firstUrl)
        }
        return firstUrl.isHttpUrl()
    }

    fun saveGameUrl(url: String) {
        Logger.i(TAG, "saveGameUrl: $url")
        spHelper().putString("_int_sp_game_url", url)
    }

    fun goBack() {
        Logger.i(TAG, "goBack: ")
        listener?.runOnWebView {
            if (it.canGoBack()) {
                it.goBack()
            } else {
                activity?.finish()
            }
        }
    }

    fun onWebViewLoadChanged(data: String) {
        Logger.i(TAG, "onWebViewLoadChanged: $data")
        try {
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

    fun preloadPromotionImage(imageUrl: String) {
        Logger.i(TAG, "preloadPromotionImage: $imageUrl")
        ioScope().launch {
            try {
                val act = activity
                if (act == null || !PermissionUtils.requestPermission(act)) {
                    listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                val file = File(
                    FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
                    "promotion_share_img.jpg"
                )
                val downloaded = FileUtils.saveRemote(imageUrl)
                if (FileUtils.copyFile(downloaded, file)) {
                    listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_SUCCEED');")
                } else {
                    listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.evaluate("Listener.send('PRELOAD_PROMOTION_IMAGE_FAILED');")
            }
        }
    }

    fun downloadFile(url: String) {
        HttpDownloader.getInstance().download(url, DownloadCallback(this, url))
    }

    private class DownloadCallback(private val owner: IntGameBridge, private val url: String) :
        DownloadListener {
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

    fun copyText(text: String) {
        Logger.i(TAG, "copyText: $text")
        SystemUtils.copyToClipboard(context(), text)
    }

    fun clearCache() {
        Logger.i(TAG, "clearCache: ")
        SystemUtils.clearCache()
    }

    fun getCopiedText(): String {
        val str = SystemUtils.getClipboardText(context()).toString()
        Logger.i(
            TAG,
            "getCopiedText: hasWindowFocus=" + activity?.hasWindowFocus() + ",clipboardStr = " + str
        )
        return str
    }

    fun close() {
        Logger.i(TAG, "close: ")
        activity?.finish()
    }

    fun exitApp() {
        activity?.finish()
        exitProcess(-1)
    }

    fun openUrlByWebView(url: String) {
        Logger.i(TAG, "openUrlByWebView: $url")
        context().openUrlByWebView(url)
    }

    fun openUrlByBrowser(url: String) {
        Logger.i(TAG, "openUrlByBrowser: $url")
        context().openBrowser(url)
    }

    fun openApp(scheme: String, fallbackUrl: String) {
        Logger.i(TAG, "openApp: scheme=$scheme,fallbackUrl=$fallbackUrl")
        context().openAppStore(scheme, fallbackUrl)
    }

    fun installApk(apk: String) {
        activity?.let { PermissionUtils.installApk(it, apk) }
    }

    fun shareUrl(url: String) {
        Logger.i(TAG, "shareUrl: $url")
        context().shareText(url)
    }

    fun shareToWhatsApp(text: String) {
        Logger.i(TAG, "shareToWhatsApp: $text")
        val file = File(
            FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
            "promotion_share_img.jpg"
        )
        context().shareToWhatsApp(2, text, file, "com.whatsapp")
    }

    fun shareToLine(type: Int, packageName: String, text: String) {
        Logger.i(TAG, "shareToLine: packageName=$packageName,$text")
        val targetPackage = if (packageName.isEmpty()) "jp.naver.line.android" else packageName
        val file = File(
            FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
            "promotion_share_img.jpg"
        )
        context().shareToWhatsApp(type, text, file, targetPackage)
    }

    fun savePromotionMaterial(materialUrl: String) {
        Logger.i(TAG, "savePromotionMaterial: $materialUrl")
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
        ioScope().launch {
            try {
                val act = activity
                if (act == null || !PermissionUtils.requestPermission(act)) {
                    listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                    return@launch
                }
                val qrCodeBitmap = ImageUtils.createQrBitmap(
                    qrCodeUrl, qrCodeSize.toIntOrDefault(), qrCodeSize.toIntOrDefault()
                )
                val materialFile = File(
                    FileUtils.getExternalDir(context(), Environment.DIRECTORY_PICTURES),
                    "promotion_material.jpg"
                )
                val result: Bitmap? = ImageUtils.compose(
                    BitmapFactory.decodeFile(materialFile.absolutePath),
                    qrCodeBitmap,
                    offsetX, offsetY
                )
                val tmp: File? = ImageUtils.saveBitmap(result)
                if (tmp != null) {
                    if (FileUtils.saveToGallery(tmp)) {
                        listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_SUCCEED');")
                    } else {
                        listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                    }
                    tmp.delete()
                } else {
                    listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
                }
                result?.recycle()
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.evaluate("Listener.send('SYNTHESIZE_PROMOTION_IMAGE_FAILED');")
            }
        }
    }

    fun saveImage(url: String) {
        Logger.i(TAG, "saveImage: $url")
        ioScope().launch {
            try {
                val act = activity
                if (act == null || !PermissionUtils.requestPermission(act)) {
                    listener?.evaluate("Listener.send('SAVE_IMAGE_FAILED');")
                    return@launch
                }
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

    fun choosePhoto(types: String) {
        mainScope().launch {
            var files: List<String> = emptyList()
            val act = activity
            if (act != null) {
                files = openFile(act, types, "image/*") ?: emptyList()
            }

            listener?.evaluate("Listener.send('CHOOSE_PHOTO_RESULT'," + JSONObject.quote(files.toString()) + ");")
        }
    }

    fun getPackageName(): String {
        val packageName = AppInfo.getPackageName()
        Logger.i(TAG, "getPackageName: $packageName")
        return packageName
    }

    fun setWebHelper(helper: WebHelper?) {
        this.webHelper = helper
    }

    fun getWalletData(key: String): String {
        val data = ChannelReader.getWalletData(context(), key)
        Logger.i(TAG, "getWalleData: $key=$data")
        return data
    }

    fun getReferId(): String? {
        val refer = ChannelReader.getReferId(context())
        Logger.i(TAG, "getReferID: $refer")
        return refer
    }

    fun getAgentId(): String? {
        val agent = ChannelReader.getAgentId(context())
        Logger.i(TAG, "getAgentID: $agent")
        return agent
    }

    fun getSdkVersion(): Int = android.os.Build.VERSION.SDK_INT

    fun setScreenOrientation(orientation: Int, keep: String) {
        Logger.i(TAG, "setScreenOrientation: $orientation")
        activity?.let { act ->
            SystemUtils.setOrientation(act, orientation.toString())
            if (keep == "1") {
                SystemUtils.setGameOrientation((orientation == 0).pick("landscape", "portrait"))
            }
            if (act is ShowAdPage) {
                Logger.i(TAG, "setScreenOrientation: resetWebMenu")
                act.webHelper.resetWebMenu()
            }
        }
    }

    fun getBuildVersion(): String {
        Logger.i(TAG, "getBuildVersion: ${AppInfo.getBuildVersion()}")
        return AppInfo.getBuildVersion()
    }

    fun getUserAgent(): String = NetworkUtils.getUserAgent()

    fun getGoogleAdId(): String? {
        Logger.i(TAG, "getGoogleADID: ")
        return AdjustManager.getGoogleAdId()
    }

    fun setAdjustId(adjustId: String) {
        AdjustManager.setAdjustId(context(), adjustId)
    }

    fun getAdjustDeviceId(): String? {
        Logger.i(TAG, "getAdjustDeviceID: ")
        return AdjustManager.getAdjustDeviceId()
    }

    fun setAdjustEventToken(token: String?) {
        AdjustManager.setAdjustEventToken(token)
    }

    fun sendAdjustEvent(token: String, json: String) {
        AdjustManager.sendAdjustEvent(token, json)
    }

    fun setAdjustChannel(channel: String?) {
        AdjustManager.setAdjustChannel(channel)
    }

    fun setAdjustParam(param: String?) {
        AdjustManager.setAdjustParam(param)
    }

    fun getIDFA(): String {
        Logger.i(TAG, "getIDFA: ")
        return ""
    }

    fun getDeviceID(): String? {
        val deviceId = DeviceInfo.getDeviceId()
        Logger.i(TAG, "getDeviceID: $deviceId")
        return deviceId
    }

    fun isOneSignalEnabled(): Boolean {
        val enabled = NotificationHelper.areNotificationsEnabled(context())
        Logger.i(TAG, "[OneSignal] areNotificationsEnabled: $enabled")
        return enabled
    }

    fun openOneSignalPush(appId: String) {
        Logger.i(TAG, "[OneSignal] openOneSignalPush: $appId")
        activity?.let { OneSignalManager.openPushPrompt(it, appId) }
    }

    fun getCommonData(): String {
        val data = JSONObject()
        try {
            data.put("gsf_id", DeviceInfo.getGsfId())
            data.put("android_id", DeviceInfo.getAndroidId())
            Logger.i(TAG, "commonData: $data")
        } catch (e: Exception) {
            Logger.e(TAG, "commonData: ", e)
        }
        return data.toString()
    }

    fun getClientVersionCode(): Int {
        val versionCode = AppInfo.getVersionCode()
        Logger.i(TAG, "getClientVersionCode: $versionCode")
        return versionCode
    }

    fun getDeviceConfig(): String? = DeviceInfo.getDeviceConfig()

    fun getBrand(): String? {
        Logger.i(TAG, "getBrand: ${AppContextHolder.getBrand()}")
        return AppContextHolder.getBrand()
    }

    fun getChannel(): String? {
        Logger.i(TAG, "getChannel: ${AppContextHolder.getChannel()}")
        return AppContextHolder.getChannel()
    }

    fun getTDTargetCountry(): String? {
        Logger.i(TAG, "getTDTargetCountry: ")
        return GameConfig.getTdTargetCountry()
    }

    fun reportEvent(eventType: String, content: String) {
        try {
            val data = parseJson(content)
            val message = data.optString("message")
            val reportData = ReportData(eventType, message)
            reportData.user_id = data.optString("user_id")
            reportData.need_log = data.optBoolean("need_log")
            reportData.need_network = data.optBoolean("need_network")
            reportData.extra = parseJson(data.optString("extra"))
            ReportLogManager.getInstance().reportWithCallback(reportData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getUserId(): String? = spHelper().userId

    fun getBridgeVersion(): Int {
        Logger.i(TAG, "getBridgeVersion: 10")
        return 10
    }

    fun getAppPackageName(): String? {
        val packageName = AppInfo.getAppPackageName()
        Logger.i(TAG, "getPackageName: $packageName")
        return packageName
    }

    fun launchEpSdkPay(json: String) {
        Logger.i(TAG, "launchEpSdkPay: $json")
        if (!isSdkReady()) return
        EpSdkPay.getInstance().pay(context(), json) { result ->
            Logger.i(TAG, "launchEpSdkPay: result=$result")
            val event = if (result) "LAUNCH_EPSDKPAY_SUCCESS" else "LAUNCH_EPSDKPAY_FAIL"
            listener?.evaluate(String.format("Listener.send('%s',%s);", event, JSONObject.quote(json)))
        }
    }

    fun isPayAvailable(): Boolean =
        EpSdkPay.getInstance().isPayAvailable(context())

    fun isSdkReady(): Boolean = EpSdkPay.getInstance().isSdkReady()

    fun isTestMode(): Boolean = false

    fun isRooted(): Boolean = false

    fun isDebugMode(): Boolean = false

    fun isEmulator(): Boolean {
        val emulator = EmulatorDetector.isEmulator()
        Logger.d(TAG, "isEmulator: $emulator")
        return emulator
    }

    fun saveAccountInfo(plainText: String) {
        Logger.i(TAG, "saveAccountInfo: ")
        // Plaintext (no encryption).
        spHelper().putString("_int_sp_account_info", plainText)
    }

    fun saveKeyValue(key: String, value: String) {
        if (key.isEmpty()) return
        spHelper().putString(key, value)

        when {
            key == GameConfig.getUserIdKey() || key == GameConfig.getTokenKey() -> {
                UserInfoSync.sync()
                OneSignalManager.syncUser()
            }

            key.endsWith("_cur_month_lv") ||
                    key.endsWith("_last_month_lv") ||
                    key.endsWith("_latest_recharge") -> {
                OneSignalManager.syncUser()
            }

            key == GameConfig.getConfigKey() -> {
                AdjustManager.onConfigChanged()
            }
        }
    }

    fun getSavedValue(key: String): String {
        if (key.isEmpty()) {
            return ""
        }
        return spHelper().getString(key, "")
    }

    fun saveLongValue(value: Long) {
        DeviceInfo.setGsfId(value)
    }

    fun setPs(ps: String) {
        DeviceInfo.setPs(ps)
    }

    fun trackEvent(event: String?) {
        AdjustManager.trackEvent(event)
    }

    fun refreshWebView() {
        Logger.i(TAG, "refresh: ")
        listener?.runOnWebView { webHelper?.reload() }
    }

    fun loadUrl(url: String) {
        Logger.i(TAG, "loadUrl: $url")
        listener?.runOnWebView { it.loadUrl(url) }
    }

    fun sendFeedback(id: String, emails: String, message: String) {
        AppContextHolder.sendFeedback(ReportData(id, emails, message))
    }

    companion object {
        private const val TAG = "IntGameCore"
    }
}
