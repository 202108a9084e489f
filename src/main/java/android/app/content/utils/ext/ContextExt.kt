/*
 * Context extensions that start other apps through intents and fall back when a start fails:
 * openAppStore tries three store routes in turn, gotoOtherApp falls back to openBrowser, and
 * shareToWhatsApp falls back to openAppStore. openBrowser reports its failures through
 * EventTracker and reportEvent before handing the url to openUrlByWebView.
 */
package android.app.content.utils.ext

import analytics.EventTracker
import android.app.Activity
import android.app.content.ad.ThirdWebPage
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import files.PathUtils
import logging.Logger
import org.json.JSONObject
import report.reportEvent
import java.io.File

/**
 * Returns false instead of throwing when no activity handles the market: URI.
 */
fun Context.openMarket(packageName: String): Boolean {
    return try {
        val uri: Uri = "market://details?id=$packageName".toUri()
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = uri
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        this.startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }

}

/**
 * Does nothing when uri is null; on a failed start, a null fallbackUrl becomes empty, and
 * openBrowser only reports an empty url.
 */
fun Context.gotoOtherApp(uri: String?, fallbackUrl: String?) {
    uri?.let {
        try {
            val intent = Intent(Intent.ACTION_VIEW, uri.toUri())
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivity(intent)
        } catch (e: Exception) {
            Logger.e("ContextExt", "gotoOtherApp: ", e)

            // 调用 openBrowser
            openBrowser(fallbackUrl ?: "")
        }
    }
}

/**
 * Each step runs only if the one before returned false: the Play Store app, then any handler of
 * the Play web link, then a market: link.
 */
fun Context.openAppStore(packageName: String): Boolean {
    var result = openPlayStore(packageName, true)
    if (!result) {
        result = openPlayStore(packageName, false)
    }
    if (!result) {
        result = openMarket(packageName)
    }
    return result
}

fun Context.openPlayStore(packageName: String, inApp: Boolean): Boolean {
    return try {
        val uri: Uri = "https://play.google.com/store/apps/details?id=$packageName".toUri()
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = uri
            // Pinning the Play Store package makes the start throw when that app is absent, and
            // openAppStore answers that with the unpinned retry.
            if (inApp) {
                setPackage("com.android.vending") // GooglePlay
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        this.startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }
}

fun Context.openUrlByWebView(url: String) {
    Logger.d("ContextExt", "openUrlByWebView: $url")
    try {
        val intent = Intent(this, ThirdWebPage::class.java)
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        if (this !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        intent.putExtra("url", url)
        this.startActivity(intent)
        // Returning here means the second attempt below runs only after this start threw.
        return
    } catch (e: Exception) {
        Logger.e("ContextExt", "openUrlByWebView: error", e)
    }

    val intent = newIntent()
    if (this !is Activity) {
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    intent.putExtra("url", url)
    this.startActivity(intent)
}

fun Context.shareToWhatsApp(
    shareType: Int,
    text: String,
    file: File,
    packageName: String
) {
    // 创建一个意图（Intent）
    val intent = Intent()

    // 设置意图的动作为发送
    intent.action = Intent.ACTION_SEND

    // 添加主题
    intent.putExtra(Intent.EXTRA_SUBJECT, "Share")

    if (file.exists() && shareType != 0) {
        val fileToSend = PathUtils.getUriForFile(file)
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_STREAM, fileToSend)
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (shareType == 2) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
    } else {
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
    }

    // 指定要发送的目标应用包名（WhatsApp）
    intent.setPackage(packageName)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Logger.e("ContextExt", "shareToWhatsApp: ", e)
        // When the start fails, for example because the target app is not installed, the user is
        // sent to its store page.
        openAppStore(packageName)
    }
}

/**
 * 跳转浏览器
 * @param url 跳转地址
 */
fun Context.openBrowser(url: String) {
    val paramMap = JSONObject()
    paramMap.put("url", url)
    // An empty url is tracked as a failure and returns without the web view fallback.
    if (url.isEmpty()) {
        Logger.d("ContextExt", "openBrowser: Open the Url is empty?")
        paramMap.put("failed_msg", "Open the Url is empty?")
        EventTracker.track("ta_app_openBrowser_Failed", paramMap)
        reportEvent("App_OpenBrowser_Failed", "Open the Url is empty?")
        return
    }
    try {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        // 验证浏览器是否可用
        val componentName = intent.resolveActivity(packageManager)
        Logger.d("ContextExt", "openBrowser: ${componentName?.packageName}")
        if (componentName != null) {
            startActivity(intent)
            Logger.d("ContextExt", "openBrowser: succeed.")
        } else {
            Logger.d(
                "ContextExt",
                "openBrowser: There is no browser available to open the url."
            )
            paramMap.put("failed_msg", "There is no browser available to open the url.")
            reportEvent(
                "App_OpenBrowser_Failed",
                "There is no browser available to open the url."
            )
            EventTracker.track("ta_app_openBrowser_Failed", paramMap)
            openUrlByWebView(url)
        }

    } catch (e: Exception) {
        e.printStackTrace()
        Logger.e("ContextExt", "openBrowser: ", e)
        paramMap.put("failed_msg", "Open Error: ${e.message}")
        reportEvent("App_OpenBrowser_Failed", "Open Error: ${e.message}")
        EventTracker.track("ta_app_openBrowser_Failed", paramMap)
        openUrlByWebView(url)
    }
}

/**
 * Shows a chooser so the user picks the target app.
 */
fun Context.shareText(text: String) {
    // 创建一个意图（Intent）
    val intent = Intent()

    // 设置意图的动作为发送
    intent.action = Intent.ACTION_SEND

    // 添加文本
    intent.putExtra(Intent.EXTRA_TEXT, text)

    // 设置分享内容的MIME类型
    intent.type = "text/plain"
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    // 创建选择器Intent
    val chooserIntent = Intent.createChooser(intent, "Choose App")

    // 启动选择器
    this.startActivity(chooserIntent)
}
