package com.cocos.game

import ZendeRel.ApiResult
import ZendeRel.await
import android.app.Activity
import android.app.content.utils.AppLifecycleObserver
import android.app.content.utils.ext.*
import android.content.Intent
import android.content.pm.*
import android.content.pm.ActivityInfo.*
import android.content.res.Resources
import android.net.*
import android.net.NetworkCapabilities.*
import android.net.wifi.WifiManager
import android.view.WindowManager.LayoutParams.*
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.Event.*
import api.ReportService
import app.compat.AddSuppressedHandler
import app.network.*
import app.platform.PlatformSupport
import app.ui.LoadingUtils
import app.ui.showToast
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import retrofit2.*
import util.image.BitmapUtils
import java.io.File
import java.net.InetAddress
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Replaces the capabilities of the current active network: the transport is always added,
     * capabilities only as given, so leaving one out simulates a network lacking it.
     */
    private fun network(transport: Int, vararg caps: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { nc ->
            caps.forEach { shadowOf(nc).addCapability(it) }
            shadowOf(nc).addTransportType(transport)
        })

    private fun state() = JSONObject(NetworkUtils.getNetworkState())

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun handles(uri: String, pkg: String? = null) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "h"; name = "H" } })

    /**
     * Runs the suspending await on ioScope, pumps the main looper until the Deferred completes
     * (failing after 10 s), then reads the finished value with runBlocking.
     */
    private fun <T : Any> Call<T>.result(): ApiResult<T> =
        ioScope().async { await() }.let { waitFor { it.isCompleted }; runBlocking { it.await() } }

    @Test
    fun networkStateAndDnsFollowTheActiveNetwork() {
        shadowOf(app.getSystemService(WifiManager::class.java))
            .setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(-55) })
        // Internet without VALIDATED must read as type NONE and not connected, and VALIDATED
        // without INTERNET must not refresh to connected, so both capabilities are required.
        network(TRANSPORT_WIFI, NET_CAPABILITY_INTERNET)
        assertEquals("NONE", state().getString("networkType"))
        assertFalse(state().getBoolean("isNetConnected") || NetworkUtils.isNetConnected())
        network(TRANSPORT_WIFI, NET_CAPABILITY_VALIDATED)
        assertFalse(NetworkUtils.refreshNetConnected())
        network(TRANSPORT_WIFI, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        val wifi = state()
        assertTrue(wifi.getBoolean("isNetConnected") && NetworkUtils.isNetConnected())
        // The RSSI of -55 set on the Wi-Fi manager above shows up only while the transport is
        // Wi-Fi.
        assertEquals("WIFI" to -55, wifi.getString("networkType") to wifi.getInt("wifiRssi"))
        assertTrue(!wifi.getBoolean("isOpenVpn") && wifi.has("ip"))
        network(TRANSPORT_VPN, NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED)
        // A VPN transport sets isOpenVpn and drops wifiRssi even though the Wi-Fi manager still
        // reports one.
        state().run { assertTrue(getBoolean("isOpenVpn") && !has("wifiRssi")) }

        // With no link properties set, no DNS list is reported; after setting two servers they
        // come back in order, joined by ", ".
        assertNull(NetworkUtils.getDnsServers())
        val dns = listOf("192.0.2.1", "192.0.2.2").map { InetAddress.getByName(it) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { setDnsServers(dns) })
        assertEquals("192.0.2.1, 192.0.2.2", NetworkUtils.getDnsServers())
    }

    @Test
    fun networkCallbackRefreshesTheState() {
        // single throws unless exactly one NetworkStateCallback is registered with the manager.
        val callback = shadowOf(cm).networkCallbacks.single { it is NetworkUtils.NetworkStateCallback }
        validatedNetwork()
        // onLost re-reads the current capabilities instead of assuming the network is gone: with a
        // validated network still active the flag stays true, and it drops only after VALIDATED is
        // removed.
        callback.onLost(cm.activeNetwork!!)
        assertTrue(NetworkUtils.isNetConnected())
        network(TRANSPORT_WIFI, NET_CAPABILITY_INTERNET)
        callback.onLost(cm.activeNetwork!!)
        assertFalse(NetworkUtils.isNetConnected())
    }

    @Test
    fun domainNameOfUrlsHostsAndMalformedStrings() {
        // Scheme, port, user info and path are stripped; a host-less or file URL and a string with
        // a space and no dot give null, and the schemeless path with a space yields the host
        // without its www label.
        mapOf(
            "https://www.game.test:8080/a?b=1" to "www.game.test",
            "game.test:8080" to "game.test",
            "user@game.test/a" to "game.test",
            "user@game.test:8080" to "game.test",
            "www.game.test/a b" to "game.test",
            "localhost" to "localhost",
            "https://" to null,
            "file:///sdcard/a.txt" to null,
            "no host" to null,
        ).forEach { (url, host) -> assertEquals(url, host, NetworkUtils.getDomainName(url)) }
    }

    @Test
    fun orientationsSavedReadBackAndRequested() {
        // Both orientations read as portrait before anything is saved; the env orientation is read
        // from SP_ENV_ORIENTATION written straight into preferences.
        assertEquals("portrait" to "portrait", SystemUtils.getGameOrientation() to SystemUtils.getEnvOrientation())
        SystemUtils.setGameOrientation("landscape")
        app.putString("SP_ENV_ORIENTATION", "unspecified")
        assertEquals("landscape" to "unspecified", SystemUtils.getGameOrientation() to SystemUtils.getEnvOrientation())
        val activity = activity()
        // Each call overwrites requestedOrientation, so each assertion checks only its own input:
        // null and "0" map to user landscape, "1" and "portrait" to portrait, "2" to unspecified.
        mapOf(
            null to SCREEN_ORIENTATION_USER_LANDSCAPE,
            "1" to SCREEN_ORIENTATION_PORTRAIT,
            "2" to SCREEN_ORIENTATION_UNSPECIFIED,
            "portrait" to SCREEN_ORIENTATION_PORTRAIT,
            "0" to SCREEN_ORIENTATION_USER_LANDSCAPE,
        ).forEach { (given, want) ->
            SystemUtils.setOrientation(activity, given)
            assertEquals("$given", want, activity.requestedOrientation)
        }
    }

    @Test
    fun fullScreenKeepsTheNavigationBarOnlyWhenAsked() {
        // The one-argument call hides the status bar with FLAG_FULLSCREEN and lays out into
        // short-edge cutouts; with both extra flags true neither is set and the cutout mode is
        // NEVER.
        val full = activity().apply { SystemUtils.setActivityFullScreen(this) }.window.attributes
        assertEquals(FLAG_FULLSCREEN, full.flags and FLAG_FULLSCREEN)
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, full.layoutInDisplayCutoutMode)
        val nav = activity().apply { SystemUtils.setActivityFullScreen(this, true, true) }.window.attributes
        assertEquals(0, nav.flags and FLAG_FULLSCREEN)
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER, nav.layoutInDisplayCutoutMode)
    }

    @Test
    fun marketTriesPlayStoreThenItsWebPageThenTheBuiltInMarket() {
        // open asserts that the returned flag matches whether an activity was actually started.
        fun open(): Intent? = SystemUtils.openGooglePlayOrBuiltInMarket(app, "p.q")
            .let { ok -> shadowOf(app).nextStartedActivity.also { assertEquals(ok, it != null) } }
        // With checkActivities on, starting an intent nobody resolves fails, so each handles()
        // call below decides which target opens; handlers accumulate, showing the preference:
        // store package first, then the https page, then any market app.
        shadowOf(app).checkActivities(true)
        assertNull(open())
        handles("market://details?id=p.q")
        assertNull(open()!!.`package`)
        handles("https://play.google.com/store/apps/details?id=p.q")
        assertEquals("https", open()!!.data!!.scheme)
        handles("market://details?id=p.q", "com.android.vending")
        assertEquals("com.android.vending", open()!!.`package`)
    }

    @Test
    fun clipboardRoundTripsAndClearCacheDropsWebViewData() {
        assertEquals("", SystemUtils.getClipboardText(app))
        SystemUtils.copyToClipboard(app, "code 42")
        assertEquals("code 42", SystemUtils.getClipboardText(app).toString())

        // Cached files, the webview folder in the data dir and the webview database must go, while
        // files under filesDir stay.
        val cached = File(app.cacheDir, "a/b").apply { parentFile!!.mkdirs(); writeText("x") }
        val webView = File(app.dataDir, "app_webview").apply { mkdirs() }
        val kept = File(app.filesDir, "kept").apply { writeText("x") }
        app.openOrCreateDatabase("webview.db", 0, null).close()
        SystemUtils.clearCache()
        assertFalse(cached.exists() || webView.exists() || app.getDatabasePath("webview.db").exists())
        assertTrue(kept.exists())
    }

    @Test(timeout = 20_000)
    fun execRunsInShWithExitCodeAndOutput() {
        // stdout and stderr are captured separately without trailing newlines, and the exit code
        // is that of the last command, false giving 1.
        val result = ShellUtils.exec("echo out; echo err >&2; false")
        assertEquals(Triple(1, "out", "err"), Triple(result.exitCode, result.successMsg, result.errorMsg))
        // 100000 lines on each stream must both be read in full; the 20 s timeout catches a hang
        // if one stream is left unread.
        val big = ShellUtils.exec("seq 100000; seq 100000 >&2")
        assertEquals(100000 to 100000, big.successMsg.lines().size to big.errorMsg.lines().size)
    }

    @Test
    fun recentLogDates() {
        // BASIC_ISO_DATE gives yyyyMMdd; the list starts with today and goes back one day per
        // entry.
        val day = { i: Long -> LocalDate.now().minusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE) }
        assertEquals(listOf(day(0), day(1), day(2)), LogUtils.getRecentDateStrings(3))
        assertTrue(LogUtils.getRecentDateStrings(0).isEmpty())
        assertTrue(LogUtils.isRecentLogFile("app_${day(2)}.log", 3))
        // A window of 3 covers today and the two days before; a window of 0 matches no file.
        assertFalse(LogUtils.isRecentLogFile("app_${day(3)}.log", 3) || LogUtils.isRecentLogFile("app_${day(0)}.log", 0))
    }

    @Test
    fun valuesJsonAndDimensionsConvertOrFallBack() {
        val values = listOf<Any?>(12.9, "12", "12.5", "3000000000", "x", null)
        // Doubles truncate, integer strings parse, and a decimal string, text, null or a value
        // past Int range fall back to the default; Long takes 3000000000, Float parses every
        // numeric string.
        assertEquals(listOf(12, 12, 7, 7, 7, 7), values.map { it.toInt(7) })
        assertEquals(listOf(12L, 12L, 7L, 3_000_000_000L, 7L, 7L), values.map { it.toLong(7) })
        assertEquals(listOf(12.9f, 12f, 12.5f, 3e9f, 7f, 7f), values.map { it.toFloat(7f) })
        assertEquals(1, "{\"n\":1}".parseJsonObject().getInt("n"))
        // Both null and a JSON array parse to an empty object instead of throwing.
        assertEquals(0, null.parseJsonObject().length() + "[1]".parseJsonObject().length())
        val density = Resources.getSystem().displayMetrics.density
        // Numbers and numeric strings scale by the system density; text gives 0f.
        assertEquals(listOf(16 * density, 8 * density, 0f), listOf(16, "8", "x").map { it.dpToPx() })
        assertTrue(app.getStatusBarHeight() > 0)
    }

    @Test
    fun urlHelpers() {
        assertEquals("", null.setQueryParams("a" to "1"))
        // The existing y is replaced in place, the second x is dropped, the empty z is skipped,
        // the space is encoded as %20, and the fragment stays last.
        assertEquals("https://g.test/p?x=1&y=3&w=a%20b#top",
            "https://g.test/p?x=1&y=2&x=9#top".setQueryParams("y" to "3", "z" to "", "w" to "a b"))
        // Hosts compare without case, scheme or port; null or host-less input is never the same
        // host, even against an identical string.
        assertTrue("https://Game.test/a".isSameHost("http://game.TEST:8080/b"))
        assertFalse("https://game.test".isSameHost("https://game2.test"))
        assertFalse(null.isSameHost("https://game.test") || "no host".isSameHost("no host"))
        assertEquals("b.zip", "https://h.test/a/b.zip".getLastPathSegment())
        listOf(null, "b.zip", "https://h.test/a/").forEach { assertTrue(it.getLastPathSegment().all(Char::isDigit)) }
    }

    @Test
    fun shareToAppPicksItsContentAndFallsBackToTheStore() {
        val file = File(app.filesDir, "share.jpg").apply { writeText("x") }
        fun share(type: Int, f: File = file): Intent =
            app.shareToWhatsApp(type, "hi", f, "w.app").let { shadowOf(app).nextStartedActivity }
        assertEquals("text/plain" to "w.app", share(0).run { type to `package` })
        // For type 2 a missing file falls back to plain text; with an existing file, type 1 sends
        // the image as a content URI without text.
        assertEquals("text/plain", share(2, File("none")).type)
        share(1).run {
            assertEquals("image/*" to "content", type to getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
            assertNull(getStringExtra(Intent.EXTRA_TEXT))
        }
        assertEquals("hi", share(2).getStringExtra(Intent.EXTRA_TEXT))

        activity().shareText("u")
        val chooser = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        assertEquals("u", chooser!!.getStringExtra(Intent.EXTRA_TEXT))

        // Once unresolved intents fail, sharing to the uninstalled package opens the market page
        // for it instead.
        shadowOf(app).checkActivities(true)
        handles("market://details?id=w.app")
        assertEquals("market://details?id=w.app", share(0).dataString)
    }

    @Test
    fun loadingShowsOneDialogAndHidesItAndToastShows() {
        val activity = activity()
        LoadingUtils.toggleDialog(activity, true)
        // A second show request, even with a message, must not add a dialog, so one hide closes
        // it.
        LoadingUtils.toggleDialog(activity, true, "Again")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && ShadowDialog.getShownDialogs().size == 1)
        LoadingUtils.toggleDialog(activity, false)
        assertFalse(dialog.isShowing)
        showToast(app, "Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun foregroundFlagFollowsTheProcessLifecycle() {
        // Drains the main looper first so pending lifecycle work has run before events are driven.
        idle()
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Only ON_STOP clears the flag; ON_PAUSE leaves the app counted as foreground.
        listOf(ON_STOP to false, ON_RESUME to true, ON_PAUSE to true, ON_STOP to false)
            .forEach { (event, foreground) ->
                process.handleLifecycleEvent(event)
                assertEquals("$event", foreground, AppLifecycleObserver.isAppInForeground)
            }
    }

    @Test
    fun awaitGivesSuccessHttpErrorOrFailure() {
        // lateinit lets the service outlive serve, whose use block closes the server, so the last
        // call fails at the connection and yields Failure.
        lateinit var api: ReportService
        serve { server ->
            api = Retrofit.Builder().baseUrl(server.apiUrl).build().create(ReportService::class.java)
            assertTrue((api.config("c").result() as ApiResult.Success).body.string().contains("voucher"))
            assertEquals(400, (api.config("").result() as ApiResult.HttpError).exception.code())
        }
        assertTrue(api.config("c").result() is ApiResult.Failure)
    }

    @Test
    fun dataUriDecodesAndAddSuppressedKeepsTheException() {
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAEElEQVR42mP4z8AAQQxwFgBB0gX7b/EWxwAAAABJRU5ErkJggg=="
        val bitmap = BitmapUtils.decodeDataUri("data:image/png;base64,$png")!!
        assertEquals(3 to 2, bitmap.width to bitmap.height)
        // Base64 without the data: prefix, or a prefix with too short a payload, yields null.
        assertNull(BitmapUtils.decodeDataUri(png) ?: BitmapUtils.decodeDataUri("data:image/png;base64,A"))
        val cause = Exception()
        // An anonymous subclass is enough to get the handler's addSuppressed, which must attach
        // the error to the cause.
        val support: PlatformSupport = object : AddSuppressedHandler() {}
        support.addSuppressed(cause, Error())
        assertEquals(1, cause.suppressed.size)
    }
}
