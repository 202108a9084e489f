package logging

import android.util.Log
import core.AppContextHolder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's logger: each line goes to logcat and is appended to the day's file in [getLogDir],
 * named with the date as yyyyMMdd so that LogUtils.zipRecentLogs finds the recent days.
 */
object Logger {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        write("D", tag, msg, null)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        write("I", tag, msg, null)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        write("W", tag, msg, null)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
        write("E", tag, msg, tr)
    }

    fun getLogDir(): String = File(AppContextHolder.context.filesDir, "logs").absolutePath

    @Synchronized
    private fun write(level: String, tag: String, msg: String, tr: Throwable?) {
        try {
            val now = Date()
            // The same locale as LogUtils' date strings, so the names match.
            val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now)
            val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(now)
            val dir = File(getLogDir()).apply { mkdirs() }
            val trace = if (tr == null) "" else "\n" + Log.getStackTraceString(tr)
            File(dir, "log_$day.txt").appendText("$time $level/$tag: $msg$trace\n")
        } catch (e: Exception) {
            // Before the Application sets the context, or with no storage, only logcat gets it.
            Log.w("Logger", "write: ${e.message}")
        }
    }
}
