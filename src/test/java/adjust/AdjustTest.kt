package adjust

import android.app.content.ad.ShowAdPage
import android.app.content.ad.WebHelper
import android.content.Context
import app.jsbridge.IntGameBridge
import com.adjust.sdk.ActivityKind
import com.adjust.sdk.ActivityPackage
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.IActivityHandler
import com.adjust.sdk.IPackageHandler
import com.adjust.sdk.network.IActivityPackageSender
import com.cocos.game.waitFor
import network.GameConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AdjustTest {

    /** Takes the packages the SDK would queue for its server. */
    private class Queue : IPackageHandler {
        val events = CopyOnWriteArrayList<ActivityPackage>()
        override fun init(h: IActivityHandler?, c: Context?, s: Boolean, p: IActivityPackageSender?) {}
        override fun addPackage(p: ActivityPackage) { if (p.activityKind == ActivityKind.EVENT) events.add(p) }
        override fun sendFirstPackage() {}
        override fun pauseSending() {}
        override fun resumeSending() {}
        override fun flush() {}
        override fun teardown() {}
    }

    @Test
    fun pageEventsReachTheSdkWithTheirParameters() {
        shadowOf(com.cocos.game.app).grantPermissions(android.Manifest.permission.INTERNET)
        val queue = Queue()
        AdjustFactory.setPackageHandler(queue)
        val page = Robolectric.buildActivity(ShowAdPage::class.java).setup().get()
        val bridge = shadowOf(page.webHelper.webView).getJavascriptInterface(WebHelper.BRIDGE_NAME) as IntGameBridge
        bridge.saveKeyValue(GameConfig.getUserIdKey(), "u-7")
        bridge.setAdjustId("abcdefghijkl")
        bridge.setAdjustChannel("official")
        bridge.sendAdjustEvent("abc123", """{"level":"3"}""")
        waitFor("event") { queue.events.size == 1 }
        val first = queue.events[0].parameters
        assertEquals("abc123", first["event_token"])
        val params = JSONObject(first["callback_params"]!!)
        assertEquals("3/u-7/official", "${params["level"]}/${params["user_id"]}/${params["channel"]}")

        bridge.saveKeyValue(GameConfig.getConfigKey(), """{"adjust_event_tokens":{"level_up":"def456"}}""")
        bridge.trackEvent("level_up")
        bridge.setAdjustEventToken("""{"level_up":"ghi789"}""")
        bridge.trackEvent("level_up")
        waitFor("events") { queue.events.size == 3 }
        assertEquals(listOf("def456", "ghi789"), queue.events.drop(1).map { it.parameters["event_token"] })
    }
}
