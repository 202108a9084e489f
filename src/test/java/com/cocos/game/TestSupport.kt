package com.cocos.game

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reportserver.ReportServer
import java.io.File
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until [done] holds; fails after 10 s. */
fun waitFor(what: String = "condition", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** The report-server stand-in on loopback, serving the files of a fresh folder. */
fun startServer(ttl: Long = 60_000): ReportServer =
    ReportServer(File(app.cacheDir, "served").apply { mkdirs() }, ttl)

/** A page host that records every script the bridge sends. */
class RecordingListener(private val webView: android.webkit.WebView? = null) : app.jsbridge.BridgeListener {
    val scripts = java.util.concurrent.CopyOnWriteArrayList<String>()
    override fun send(script: String) { scripts.add(script) }
    override fun evaluate(script: String) { scripts.add(script) }
    override fun runOnWebView(block: (android.webkit.WebView) -> Unit) { webView?.let(block) }
}

/** An implementation of the interface [T] answering each named method with the value given. */
inline fun <reified T> fake(vararg answers: Pair<String, Any?>): T = java.lang.reflect.Proxy.newProxyInstance(
    T::class.java.classLoader, arrayOf(T::class.java)
) { _, method, _ -> answers.toMap()[method.name] } as T

/**
 * Runs [block] against a fresh report-server stand-in that the settings point at, with the
 * report config dropped as in a new process (ReportLogManager keeps it for the process).
 */
fun serve(block: (ReportServer) -> Unit) = startServer().use { server ->
    android.app.content.utils.ext.spHelper().putString("SP_REPORT_URL", server.apiUrl)
    android.app.content.net.log.ReportLogManager::class.java.getDeclaredField("config").run {
        isAccessible = true
        set(android.app.content.net.log.ReportLogManager.getInstance(), android.app.content.data.ReportConfig())
    }
    block(server)
}

/** Makes the active network one with validated internet access. */
fun validatedNetwork() {
    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
