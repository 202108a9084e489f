package com.cocos.game

import android.app.Activity
import android.app.content.ad.ShowAdPage
import android.app.content.ad.WebHelper
import android.app.content.utils.ext.spHelper
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: plays the host's part only. It starts the report-server stand-in,
 * points the settings at it, launches StartActivity, lets the splash end and prints which screen
 * is up, the URL the game page loaded, and where its screenshot is.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHarness {

    @Test
    fun start() {
        startServer().use { server ->
            File(app.cacheDir, "served/index.html").writeText("<html><body>game</body></html>")
            spHelper().putString("SP_GAME_URL", server.baseUrl + "files/index.html")
            spHelper().putString("SP_REPORT_URL", server.apiUrl)

            Robolectric.buildActivity(StartActivity::class.java).setup()
            advance(1600)
            val next = shadowOf(app).nextStartedActivity
            val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().visible().get()
            println("screen up: ${screen.javaClass.name}")
            if (screen is ShowAdPage) {
                val web = shadowOf(screen.webHelper.webView)
                println("game page loaded: ${web.lastLoadedUrl}")
                println("bridge registered as ${WebHelper.BRIDGE_NAME}: ${web.getJavascriptInterface(WebHelper.BRIDGE_NAME)}")
            }
            val root = screen.window.decorView
            val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val png = File(System.getProperty("user.dir"), "target/start-screen.png")
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png (${shot.width}x${shot.height})")
        }
    }
}
