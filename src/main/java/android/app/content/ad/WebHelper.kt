package android.app.content.ad

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import app.jsbridge.BridgeListener
import app.jsbridge.IntGameBridge
import com.cocos.game.FeedbackActivity
import logging.Logger

/** The WebView of a game page, with the game bridge registered on it. */
@SuppressLint("SetJavaScriptEnabled")
class WebHelper(private val activity: FragmentActivity) : BridgeListener {

    companion object {
        /** The name under which the page finds the bridge. */
        const val BRIDGE_NAME = "IntGameCore"
    }

    val webView = WebView(activity)
    val bridge = IntGameBridge(this)
    private var webMenu: WebMenu? = null

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) {
                    Logger.e("WebHelper", "load error ${error.errorCode}: ${request.url}")
                    activity.startActivity(Intent(activity, FeedbackActivity::class.java))
                }
            }
        }
        bridge.setActivity(activity)
        bridge.setWebHelper(this)
        webView.addJavascriptInterface(bridge, BRIDGE_NAME)
    }

    fun loadUrl(url: String) {
        Logger.i("WebHelper", "loadUrl: $url")
        webView.loadUrl(url)
    }

    /** Shows the floating menu; its exit runs [onExit]. */
    fun showWebMenu(onExit: () -> Unit) {
        webMenu = WebMenu(activity).apply {
            needConfirm = true
            setMenuListener(object : WebMenu.MenuListener {
                override fun onExit() = onExit()
            })
            attachToActivity()
        }
    }

    fun resetWebMenu() {
        webMenu?.reposition()
    }

    fun reload() {
        webView.reload()
    }

    override fun send(script: String) = evaluate(script)

    override fun evaluate(script: String) {
        runOnWebView { it.evaluateJavascript(script, null) }
    }

    override fun runOnWebView(block: (WebView) -> Unit) {
        activity.runOnUiThread { block(webView) }
    }
}
