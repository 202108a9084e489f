package app.jsbridge

import android.webkit.WebView
import jsbridge.JsCallback

/** What the bridge needs of the page that hosts it. */
interface BridgeListener : JsCallback {
    fun evaluate(script: String)
    fun runOnWebView(block: (WebView) -> Unit)
}
