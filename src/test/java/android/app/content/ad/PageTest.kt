package android.app.content.ad

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.jsbridge.IntGameBridge
import app.network.SystemUtils
import com.cocos.game.FeedbackActivity
import com.cocos.game.app
import com.cocos.game.fake
import com.cocos.game.idle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PageTest {

    private fun page(third: Boolean = false): ShowAdPage {
        val cls = if (third) ThirdWebPage::class.java else ShowAdPage::class.java
        val intent = Intent(app, cls).putExtra("url", "https://game.test/").putExtra("isThirdGame", third)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private val ShowAdPage.bridge get() = shadowOf(webHelper.webView).getJavascriptInterface(WebHelper.BRIDGE_NAME) as IntGameBridge

    private fun ShowAdPage.menu() = findViewById<FrameLayout>(android.R.id.content)!!.let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<WebMenu>().single()
    }

    private fun WebMenu.gesture(vararg points: Pair<Float, Float>) {
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        idle()
    }

    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun pageCallGoesInAndTheResultScriptComesOut() {
        val p = page()
        val order = """{"order":"o-1","amount":"9.99"}"""
        p.bridge.launchEpSdkPay(order)
        idle()
        assertEquals("Listener.send('LAUNCH_EPSDKPAY_FAIL',${JSONObject.quote(order)});", shadowOf(p.webHelper.webView).lastEvaluatedJavascript)
        assertTrue(p.bridge.isSdkReady() && !p.bridge.isPayAvailable())
    }

    @Test
    fun bridgeActsOnThePageAndOpensThirdPages() {
        val p = page()
        val web = shadowOf(p.webHelper.webView)
        p.bridge.loadUrl("https://game.test/next")
        p.bridge.refreshWebView()
        idle()
        assertEquals("https://game.test/next" to 1, web.lastLoadedUrl to web.reloadInvocations)

        p.bridge.openUrlByWebView("https://third.test/a")
        assertEquals(ThirdWebPage::class.java.name to "https://third.test/a", started().let { it.component!!.className to it.getStringExtra("url") })
        p.bridge.onWebViewLoadChanged("https://third.test/b")
        assertTrue(started().let { it.component!!.className == ThirdWebPage::class.java.name && it.getBooleanExtra("isThirdGame", false) })

        p.bridge.setScreenOrientation(0, "1")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, p.requestedOrientation)
        assertEquals("landscape", SystemUtils.getGameOrientation())

        web.setCanGoBack(true)
        p.bridge.goBack()
        idle()
        assertEquals(1 to false, web.goBackInvocations to p.isFinishing)
        web.setCanGoBack(false)
        p.bridge.goBack()
        idle()
        assertTrue(p.isFinishing)
    }

    @Test
    fun thirdGameMenuTapAsksBeforeGoingBackToTheLobby() {
        val p = page(third = true)
        assertEquals("https://game.test/", shadowOf(p.webHelper.webView).lastLoadedUrl)
        val menu = p.menu()
        menu.gesture(10f to 10f, 10f to 10f)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(p.isFinishing)
        menu.gesture(10f to 10f, 10f to 10f)
        (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(p.isFinishing)
    }

    @Test
    fun releasedMenuDocksAtTheNearerSide() {
        val p = page(third = true)
        val menu = p.menu()
        val width = p.windowManager.currentWindowMetrics.bounds.width().toFloat()
        menu.gesture(10f to 10f, width - 30f to 300f, width - 30f to 300f)
        assertEquals(width - menu.width, menu.x)
        menu.gesture(width - 30f to 300f, 40f to 200f, 40f to 200f)
        assertEquals(0f, menu.x)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun mainFrameLoadErrorOpensTheFeedbackScreen() {
        val p = page()
        val client = shadowOf(p.webHelper.webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "host lookup"
        }
        client.onReceivedError(p.webHelper.webView, fake<WebResourceRequest>("isForMainFrame" to false), error)
        assertNull(shadowOf(app).nextStartedActivity)
        client.onReceivedError(p.webHelper.webView, fake<WebResourceRequest>("isForMainFrame" to true), error)
        assertEquals(FeedbackActivity::class.java.name, started().component!!.className)
    }
}
