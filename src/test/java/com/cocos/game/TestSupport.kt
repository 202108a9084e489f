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
