/*
 * Checks how OneSignalManager picks its app id, mirrors saved user values onto the OneSignal user,
 * and routes a notification click into the game page, all under Robolectric with virtual time. The
 * first test seeds preferences and then reads back the init log lines, the external id and the
 * tags. The second builds a ShowAdPage, takes the IntGameBridge registered on its WebView, and
 * feeds clicks to NotificationClickListener. Delivery depends on order: the prompt state is false
 * before the click, and a script appears only after the bridge's openOneSignalPush call and a
 * further time advance.
 */
package android.app.content.helper

import android.app.NotificationManager
import android.app.content.ad.ShowAdPage
import android.app.content.ad.ThirdWebPage
import android.app.content.ad.WebHelper
import android.app.content.utils.ext.getString
import android.app.content.utils.ext.putString
import android.app.content.utils.ext.spHelper
import app.jsbridge.IntGameBridge
import com.cocos.game.advance
import com.cocos.game.app
import com.cocos.game.fake
import com.cocos.game.idle
import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import core.AppContextHolder
import network.GameConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OneSignalManagerTest {

    /** Lets the coroutines that the Application's start posted run, as the app's first frame would. */
    @Before
    fun start() = idle()

    /**
     * Keeps only the three tags the manager writes, so other tags on the OneSignal user can't
     * break the equality checks.
     */
    private fun ourTags() = OneSignal.User.getTags().filterKeys { it in setOf("cur_level", "last_level", "recharge") }

    @Test
    fun initTakesTheSavedIdAndSyncUserLogsInWithTheLevelTags() {
        // With only the release id saved, init must log that id; once a prompted id is stored, the
        // next init must log the prompted one instead.
        app.getSharedPreferences("onesignal", 0).edit().putString("appid_release", "release-id").commit()
        OneSignalManager.init(app)
        app.putString("COCOS_ONESINGAL_APPID", "prompted-id")
        OneSignalManager.init(app)
        // Only the last two init lines are compared, since other init lines may already be in the
        // log.
        val inits = ShadowLog.getLogsForTag("OneSignalManager").map { it.msg }.filter { it.contains("init with appId") }
        assertTrue(inits.takeLast(2).let { it[0].contains("release-id") && it[1].contains("prompted-id") })

        app.putString("_int_official_cur_month_lv", "5")
        app.putString("_int_official_last_month_lv", "4")
        // The recharge tag is expected in whole thousands: 12345 must show up as "12".
        app.putString("_int_official_latest_recharge", "12345")
        spHelper().putString(GameConfig.getUserIdKey(), "u-1")
        // syncUser reads the user id under GameConfig's key and logs in with it as the external
        // id, alongside the level tags.
        OneSignalManager.syncUser()
        assertEquals("u-1", OneSignal.User.externalId)
        assertEquals(mapOf("cur_level" to "5", "last_level" to "4", "recharge" to "12"), ourTags())

        // An empty user id must log the user out, leaving an empty external id and none of the
        // three tags.
        spHelper().putString(GameConfig.getUserIdKey(), "")
        OneSignalManager.syncUser()
        assertTrue(OneSignal.User.externalId.isEmpty() && ourTags().isEmpty())
    }

    @Test
    fun clickIsHeldUntilThePromptThenTrackedAndSentToThePageInFront() {
        val game = Robolectric.buildActivity(ShowAdPage::class.java).setup()
        val page = game.get()
        val bridge = shadowOf(page.webHelper.webView).getJavascriptInterface(WebHelper.BRIDGE_NAME) as IntGameBridge
        val web = shadowOf(page.webHelper.webView)
        // With the prompt state false, the click is held rather than delivered, so no script runs
        // within the next three seconds.
        OneSignalManager.getPromptState().value = false
        // The payload holds an apostrophe and a backslash, so the assertion below can check their
        // escaping inside the single-quoted JavaScript string.
        val notification = fake<INotification>("getNotificationId" to "n-1", "getAdditionalData" to JSONObject().put("msg", "it's \\ on"))
        OneSignalManager.NotificationClickListener().onClick(fake<INotificationClickEvent>("getNotification" to notification))
        // The click sets launchType at once, before anything reaches the page.
        assertEquals(1, AppContextHolder.launchType)
        advance(3000)
        assertNull(web.lastEvaluatedJavascript)

        // openOneSignalPush stores the pushed id and lets the held click through, and it reaches
        // the page within about a second.
        bridge.openOneSignalPush("pushed-id")
        assertEquals("pushed-id", app.getString("COCOS_ONESINGAL_APPID"))
        advance(1100)
        val script = web.lastEvaluatedJavascript
        // The backslash is doubled once by the JSON encoding and again for the JavaScript literal,
        // giving four, and the apostrophe gets one backslash.
        assertTrue(script, script.startsWith("Listener.send('NOTIFICATION_CLICK_MSG', '{\"click_data\":{\"msg\":\"it\\'s \\\\\\\\ on\"}"))
        // The delivered click is also tracked as a push_message_click event.
        assertTrue(ShadowLog.getLogsForTag("EventTracker").any { it.msg.startsWith("push_message_click") })

        // A third party's page opened from the game page and left: the next click reaches the game page.
        bridge.onWebViewLoadChanged("https://third.test/")
        // Pausing the game page before the third page starts, and resuming it after that page
        // finishes, follows the real activity order; the manager must treat the game page as in
        // front again.
        game.pause()
        // The third page is built from the intent the game page started after the load-change call
        // reported an outside URL.
        val third = Robolectric.buildActivity(ThirdWebPage::class.java, shadowOf(page).nextStartedActivity).setup()
        third.get().finish()
        third.pause()
        game.resume()
        third.stop().destroy()
        val next = fake<INotification>("getNotificationId" to "n-2", "getAdditionalData" to JSONObject().put("n", 2))
        OneSignalManager.NotificationClickListener().onClick(fake<INotificationClickEvent>("getNotification" to next))
        advance(2100)
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("{\"n\":2}"))

        // isOneSignalEnabled follows the system notification switch, so turning notifications off
        // makes it false.
        assertTrue(bridge.isOneSignalEnabled())
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertFalse(bridge.isOneSignalEnabled())
    }
}
