/*
 * Launches StartActivity with a saved game URL and checks the splash timing and the hand-off to
 * ShowAdPage, which must load that URL with IntGameBridge registered on its WebView under
 * BRIDGE_NAME.
 */
package com.cocos.game

import android.app.content.ad.ShowAdPage
import android.app.content.ad.WebHelper
import android.app.content.utils.ext.spHelper
import app.jsbridge.IntGameBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun splashGoesHomeOnceToTheGamePageWithTheBridge() {
        spHelper().putString("SP_GAME_URL", "https://game.test/index.html")
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // Nothing starts by 1000 ms; by 1600 ms one ShowAdPage start has happened and the splash
        // is finishing; and two more seconds bring no second start.
        advance(1000)
        assertNull(shadowOf(app).peekNextStartedActivity())
        advance(600)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(ShowAdPage::class.java.name, home.component!!.className)
        assertTrue(start.isFinishing)
        advance(2000)
        assertNull(shadowOf(app).nextStartedActivity)

        val page = Robolectric.buildActivity(ShowAdPage::class.java, home).setup().get()
        val web = shadowOf(page.webHelper.webView)
        assertEquals("https://game.test/index.html", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface(WebHelper.BRIDGE_NAME) is IntGameBridge)
    }
}
