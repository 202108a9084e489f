package android.app.content.ad

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.network.SystemUtils
import core.AppContextHolder

/**
 * The game page: loads the intent's `url`, else the game URL. With `isThirdGame` it shows the
 * floating menu, whose exit goes back to the lobby.
 */
open class ShowAdPage : AppCompatActivity() {
    lateinit var webHelper: WebHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        SystemUtils.setOrientationAndFullScreen(this, null)
        super.onCreate(savedInstanceState)
        webHelper = WebHelper(this)
        setContentView(webHelper.webView)
        if (intent.getBooleanExtra("isThirdGame", false)) {
            webHelper.showWebMenu { finish() }
        }
        webHelper.loadUrl(intent.getStringExtra("url")?.ifEmpty { null } ?: AppContextHolder.getGameUrl())
    }

    override fun onResume() {
        super.onResume()
        webHelper.webView.onResume()
        webHelper.bridge.onResume()
    }

    override fun onPause() {
        webHelper.bridge.onPause()
        webHelper.webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webHelper.webView.destroy()
        super.onDestroy()
    }
}
