/*
 * Checks IntGameBridge's value getters and setters against the stores and sources they read: the
 * shared string store, the OneSignal user, the game domain list, package and channel info, device
 * settings, and the intents that openApp and openUrlByBrowser start. Each test calls bridge
 * methods, then reads the results back through the bridge or straight from the store, OneSignal or
 * the started intents. The last test runs inside serve so the browser failure's report can be seen
 * on the server.
 */
package app.jsbridge

import android.app.content.ad.ThirdWebPage
import android.app.content.utils.ext.getString
import android.app.content.utils.ext.spHelper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.cocos.game.RecordingListener
import com.cocos.game.app
import com.cocos.game.serve
import com.cocos.game.waitFor
import com.onesignal.OneSignal
import core.AppContextHolder
import network.GameConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BridgeValuesTest {
    private val bridge by lazy { IntGameBridge(RecordingListener()) }

    @Test
    fun savedValuesShareOneStoreAndSyncTheUser() {
        // An empty key stores nothing, and reading it back gives the empty string.
        bridge.saveKeyValue("", "lost")
        assertEquals("", bridge.getSavedValue(""))
        // Bridge saves land in the same store that app.getString reads.
        bridge.saveKeyValue("_int_official_cur_month_lv", "7")
        assertEquals("7", app.getString("_int_official_cur_month_lv"))
        // Saving under the user id key also syncs OneSignal: the external id follows, and the
        // level saved before now shows as the cur_level tag.
        bridge.saveKeyValue(GameConfig.getUserIdKey(), "u-9")
        assertEquals("u-9" to "u-9", bridge.getUserId() to OneSignal.User.externalId)
        assertEquals("7", OneSignal.User.getTags()["cur_level"])
        // Recharge is tagged in whole thousands: 25000 becomes 25.
        bridge.saveKeyValue("_int_official_latest_recharge", "25000")
        assertEquals("25", OneSignal.User.getTags()["recharge"])

        bridge.saveAccountInfo("{\"name\":\"p\"}")
        assertEquals("{\"name\":\"p\"}", bridge.getAccountInfo())
        // The saved long appears in the common data as lowercase hex under gsf_id, so 255 gives
        // "ff".
        bridge.saveLongValue(255)
        assertEquals("ff", JSONObject(bridge.getCommonData()).getString("gsf_id"))
        bridge.setPs("ps-1")
        assertEquals("ps-1", JSONObject(bridge.getDeviceConfig()!!).getString("ps"))
    }

    @Test
    fun switchGameUrlTakesTheNextHttpDomainAndWrapsAround() {
        // The list has two http domains and a last one that isn't http.
        spHelper().putString("SP_GAME_DOMAINS", "https://a.test/,https://b.test/,ftp://c.test/")
        bridge.saveGameUrl("https://b.test/play")
        assertFalse(bridge.switchGameUrl())
        assertEquals("https://b.test/play", AppContextHolder.getGameUrl())
        bridge.saveGameUrl("ftp://c.test/play")
        // From c it wraps to a, and the new URL is the domain itself, without the saved /play
        // path.
        assertTrue(bridge.switchGameUrl())
        assertEquals("https://a.test/", AppContextHolder.getGameUrl())
        assertTrue(bridge.switchGameUrl())
        assertEquals("https://b.test/", AppContextHolder.getGameUrl())
    }

    @Test
    fun infoComesFromThePackageSettingsChannelFileAndDevice() {
        // Seeds the ANDROID_ID setting that getCommonData must report.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        with(bridge) {
            assertEquals("com.cocos.game/com.cocos.game", "${getPackageName()}/${getAppPackageName()}")
            assertEquals("1.0.0/1/35/10", "${getBuildVersion()}/${getClientVersionCode()}/${getSdkVersion()}/${getBridgeVersion()}")
            // These expected values are those of the test build and its channel file.
            assertEquals("official/USD/10001/20001", "${getChannel()}/${getWalletData("currency")}/${getReferId()}/${getAgentId()}")
            assertEquals("cocos/US", "${getBrand()}/${getTDTargetCountry()}")
            // A saved SP_BRAND overrides the default brand.
            spHelper().putString("SP_BRAND", "other")
            assertEquals("other", getBrand())
            assertEquals("a1b2c3", JSONObject(getCommonData()).getString("android_id"))
            // Only the device id's length is checked, not its content.
            assertEquals(36, getDeviceID()!!.length)
            assertEquals(Build.MODEL, JSONObject(getDeviceConfig()!!).getString("model"))
            assertTrue(getUserAgent().isNotEmpty())
            assertFalse(isEmulator())
            // A generic emulator fingerprint is enough to make isEmulator true.
            ShadowBuild.setFingerprint("generic/sdk_gphone/emu64")
            assertTrue(isEmulator())
        }
    }

    @Test
    fun openAppFallsBackToTheBrowserAndTheBrowserToTheInAppPage() = serve { server ->
        shadowOf(app).checkActivities(true)
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("https://fallback.test/")).addCategory(Intent.CATEGORY_BROWSABLE)
        // Only the fallback URL resolves, to a browser activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(browser, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" }
        })
        bridge.openApp("nosuchapp://open", "https://fallback.test/")
        assertEquals("https://fallback.test/", shadowOf(app).nextStartedActivity.dataString)

        // A URL that no browser handles opens ThirdWebPage in the app, passing the URL in the url
        // extra, and also files an App_OpenBrowser_Failed report.
        bridge.openUrlByBrowser("https://unhandled.test/")
        val page = shadowOf(app).nextStartedActivity
        assertEquals(ThirdWebPage::class.java.name to "https://unhandled.test/", page.component!!.className to page.getStringExtra("url"))
        waitFor("report") { server.reports.isNotEmpty() }
        assertEquals("App_OpenBrowser_Failed", server.reports[0].getString("event_type"))
    }
}
