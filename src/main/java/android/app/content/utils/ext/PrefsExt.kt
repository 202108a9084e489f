package android.app.content.utils.ext

import android.content.Context
import android.content.SharedPreferences
import core.AppContextHolder
import network.GameConfig

/** The one preferences file that the page's saved values and the app's settings share. */
private const val SP_NAME = "int_game_sp"

class SpHelper(private val sp: SharedPreferences) {
    fun getString(key: String, default: String): String = sp.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    /** The saved value, else the shipped setting of the same name (a string resource), else "". */
    fun readString(key: String): String = sp.getString(key, null) ?: shippedSetting(key)

    val userId: String
        get() = getString(GameConfig.getUserIdKey(), "")

    private fun shippedSetting(key: String): String {
        val context = AppContextHolder.context
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) "" else context.getString(id)
    }
}

private fun Context.gamePrefs() = SpHelper(getSharedPreferences(SP_NAME, Context.MODE_PRIVATE))

fun spHelper() = AppContextHolder.context.gamePrefs()

fun Context.getString(key: String, default: String = ""): String = gamePrefs().getString(key, default)

fun Context.putString(key: String, value: String) = gamePrefs().putString(key, value)

/** A value of the preferences file named by the receiver. */
fun String.getSpString(key: String): String =
    AppContextHolder.context.getSharedPreferences(this, Context.MODE_PRIVATE).getString(key, "") ?: ""

/** Reports kept until the server has taken them, by event id. */
class LogStore(private val sp: SharedPreferences) {
    fun saveLog(id: String, json: String) {
        sp.edit().putString(id, json).apply()
    }

    fun markUploaded(id: String) {
        sp.edit().remove(id).apply()
    }

    fun pendingLogs(): List<String> = sp.all.values.filterIsInstance<String>()
}

fun logStore() = LogStore(AppContextHolder.context.getSharedPreferences("int_report_logs", Context.MODE_PRIVATE))
