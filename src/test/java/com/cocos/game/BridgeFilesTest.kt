/*
 * Drives IntGameBridge's clipboard, share, image, photo picker, download, install and cache
 * methods, with a real ShowAdPage set as the bridge's activity. Results come back as scripts that
 * RecordingListener collects. next runs one call and returns the event name quoted in the first
 * new script, while arg and event decode a script's JSON string argument. gallery routes the first
 * MediaStore image insert into a byte stream so that gallery saves can be read back, and started
 * sums up the next started intent. Tests with downloads serve their files from the cache dir's
 * served folder through startServer.
 */
package com.cocos.game

import android.app.Activity
import android.app.content.ad.ShowAdPage
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import app.jsbridge.IntGameBridge
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeFilesTest {
    private val page by lazy { Robolectric.buildActivity(ShowAdPage::class.java).setup().get() }
    private val rec = RecordingListener()
    private val bridge by lazy { IntGameBridge(rec).apply { setActivity(page) } }
    private val pictures get() = app.getExternalFilesDir("Pictures")!!

    /**
     * The count is taken before the call so that only a script added by this call is read; the
     * name is the text between the first pair of single quotes.
     */
    private fun next(call: () -> Unit): String {
        val n = rec.scripts.size
        call()
        waitFor { rec.scripts.size > n }
        return rec.scripts[n].substringAfter("'").substringBefore("'")
    }

    private fun gallery() = ByteArrayOutputStream().also {
        shadowOf(app.contentResolver).run {
            // The stream is registered for the image URI with id 1, which the next insert is
            // expected to get after the seed of 0.
            setNextDatabaseIdForInserts(0)
            registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), it)
        }
    }

    private fun started() = shadowOf(app).nextStartedActivity.run {
        // Package, MIME type, text extra, and the stream extra or else the data URI, in that
        // order.
        listOf(`package`, type, getStringExtra(Intent.EXTRA_TEXT), (getParcelableExtra<Uri>(Intent.EXTRA_STREAM) ?: data)?.toString())
    }

    /**
     * Takes everything after the first comma, minus the closing ");", and parses it as a JSON
     * string literal to undo its escaping.
     */
    private fun arg(script: String) = JSONTokener(script.substringAfter(",").removeSuffix(");")).nextValue() as String

    private fun event(script: String) = JSONObject(arg(script))

    /**
     * FileProvider keeps path roots in a static cache, so it is cleared to stop later tests from
     * resolving URIs against roots cached earlier.
     */
    @Before
    fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache")
        .run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

    @Test
    fun copiedTextComesBackAndShareUrlOpensChooser() {
        bridge.copyText("code 42")
        assertEquals("code 42", bridge.getCopiedText())
        // shareUrl wraps a plain-text ACTION_SEND of the URL in a chooser.
        bridge.shareUrl("https://g.test/r?i=1")
        val send = shadowOf(app).nextStartedActivity.run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "https://g.test/r?i=1"),
            listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun sharesSendTextImageOrBothToThePackageElseItsStorePage() {
        // With no share image saved yet, mode 2 sends text only, and the empty package name falls
        // back to the method's default package.
        bridge.shareToLine(2, "", "hi")
        assertEquals(listOf("jp.naver.line.android", "text/plain", "hi", null), started())
        // Once promotion_share_img.jpg exists in Pictures, shares attach it through the
        // FileProvider content URI.
        File(pictures, "promotion_share_img.jpg").writeText("img")
        val img = "content://com.cocos.game.fileprovider/external_files/Pictures/promotion_share_img.jpg"
        bridge.shareToWhatsApp("hi")
        assertEquals(listOf("com.whatsapp", "image/*", "hi", img), started())
        // Mode 1 sends the image alone and mode 0 the text alone, both to the package that is
        // passed in.
        bridge.shareToLine(1, "x.app", "hi")
        assertEquals(listOf("x.app", "image/*", null, img), started())
        bridge.shareToLine(0, "x.app", "hi")
        assertEquals(listOf("x.app", "text/plain", "hi", null), started())

        // With activity checks on, x.app isn't installed, so the share opens its store details
        // page instead.
        shadowOf(app).checkActivities(true)
        val store = "https://play.google.com/store/apps/details?id=x.app"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), ResolveInfo())
        bridge.shareToLine(2, "x.app", "hi")
        assertEquals(listOf(null, null, null, store), started())
    }

    @Test
    fun promotionImagesGoToPicturesImagesToTheGalleryElseFailed() = startServer().use { server ->
        val jpg = "jpg".toByteArray()
        File(app.cacheDir, "served/p.jpg").writeBytes(jpg)
        val url = server.baseUrl + "files/p.jpg"
        // Preloading writes promotion_share_img.jpg, saving material writes
        // promotion_material.jpg, and saveImage inserts into the gallery, each with the bytes as
        // served.
        assertEquals("PRELOAD_PROMOTION_IMAGE_SUCCEED", next { bridge.preloadPromotionImage(url) })
        assertArrayEquals(jpg, File(pictures, "promotion_share_img.jpg").readBytes())
        assertEquals("SAVE_PROMOTION_MATERIAL_SUCCEED", next { bridge.savePromotionMaterial(url) })
        assertArrayEquals(jpg, File(pictures, "promotion_material.jpg").readBytes())
        val gallery = gallery()
        assertEquals("SAVE_IMAGE_SUCCEED", next { bridge.saveImage(url) })
        assertArrayEquals(jpg, gallery.toByteArray())

        // A missing file fails the preload.
        assertEquals("PRELOAD_PROMOTION_IMAGE_FAILED", next { bridge.preloadPromotionImage(server.baseUrl + "files/none.jpg") })
        // A bridge with no activity set fails to save material even for a URL that works.
        assertEquals("SAVE_PROMOTION_MATERIAL_FAILED", next { IntGameBridge(rec).savePromotionMaterial(url) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrPosterOfTheTextIsDrawnOnTheMaterialIntoGallery() = startServer().use { server ->
        val qr = "https://g.test/i?r=7"
        // Draws a 120-pixel code at x 40, y 30 on the saved material.
        val synthesize = { bridge.synthesizePromotionImage(qr, 120f, 40f, 30f) }
        // Synthesis fails while no material is saved.
        assertEquals("SYNTHESIZE_PROMOTION_IMAGE_FAILED", next(synthesize))
        val material = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        File(app.cacheDir, "served/m.png").outputStream().use { material.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals("SAVE_PROMOTION_MATERIAL_SUCCEED", next { bridge.savePromotionMaterial(server.baseUrl + "files/m.png") })
        val gallery = gallery()
        assertEquals("SYNTHESIZE_PROMOTION_IMAGE_SUCCEED", next(synthesize))

        val poster = gallery.toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The code's square spans x 40 to 159 and y 30 to 149: the pixels just outside it stay
        // red, and its white quiet-zone corners sit just inside.
        assertEquals(listOf(Color.RED, Color.WHITE, Color.WHITE, Color.RED),
            listOf(poster.getPixel(39, 30), poster.getPixel(40, 30), poster.getPixel(159, 149), poster.getPixel(160, 150)))
        // Reads the 120 by 120 square back and decodes it, so the drawn code must carry the exact
        // text.
        val px = IntArray(120 * 120).also { poster.getPixels(it, 0, 120, 40, 30, 120, 120) }
        assertEquals(qr, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(120, 120, px)))).text)
    }

    @Test
    fun choosePhotoSendsPickedUrisOrEmptyList() {
        bridge.choosePhoto("image/png")
        idle()
        val pick = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // A picked URI comes back as a one-item list, and a cancel comes back as "[]".
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://p/1")))
        waitFor { rec.scripts.isNotEmpty() }
        assertEquals("[content://p/1]", arg(rec.scripts[0]))

        bridge.choosePhoto("")
        idle()
        shadowOf(page).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        waitFor { rec.scripts.size > 1 }
        assertEquals("[]", arg(rec.scripts[1]))
        assertTrue(rec.scripts.all { "('CHOOSE_PHOTO_RESULT'," in it })
    }

    @Test
    fun downloadTellsRisingProgressThenAPathToInstallElseHttpCode() = startServer().use { server ->
        val apk = ByteArray(100_000) { it.toByte() }
        File(app.cacheDir, "served/game.apk").writeBytes(apk)
        bridge.downloadFile(server.baseUrl + "files/game.apk")
        waitFor { rec.scripts.any { "onSucceed" in it } }
        val events = rec.scripts.map(::event)
        val progress = events.dropLast(1).map { it.getInt("progress") }
        // Progress must rise, never fall, start below 100 and end at 100, with more than two
        // steps.
        assertTrue(progress.size > 2 && progress[0] < 100 && progress.last() == 100 && progress == progress.sorted())
        val path = events.last().getString("path")
        assertArrayEquals(apk, File(path).readBytes())

        // installApk opens the file through its FileProvider Download URI as a package archive and
        // grants read access to it.
        bridge.installApk(path)
        val read = Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive",
            "content://com.cocos.game.fileprovider/external_files/Download/game.apk", read),
            shadowOf(app).nextStartedActivity.run { listOf(action, type, data.toString(), flags and read) })

        // A missing file sends a failure event with the HTTP code, 404 here.
        next { bridge.downloadFile(server.baseUrl + "files/none.apk") }
        assertEquals(404, event(rec.scripts.last()).getInt("code"))
    }

    @Test
    fun clearCacheDropsWebViewDataAndCaches() {
        app.openOrCreateDatabase("webview.db", 0, null).close()
        val files = listOf("app_webview/b", "app_webview_x/c", "app_other/d").map { File(app.dataDir, it) } +
            File(app.cacheDir, "a") + File(app.externalCacheDir, "e")
        files.forEach { it.parentFile!!.mkdirs(); it.writeText("x") }
        bridge.clearCache()
        assertFalse("webview.db" in app.databaseList())
        // Only app_other survives: directories named app_webview or starting with it are cleared,
        // along with the cache and external cache files and the webview database.
        assertEquals(listOf(false, false, true, false, false), files.map { it.exists() })
    }
}
