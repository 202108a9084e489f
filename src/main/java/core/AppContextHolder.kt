package core

import android.annotation.SuppressLint
import android.app.content.data.ReportData
import android.app.content.net.log.ReportLogManager
import android.app.content.utils.ext.spHelper
import android.content.Context
import channelinfo.ChannelInfo

/**
 * Holds the application context, set by the Application at start, and the app-wide settings
 * read from the shared preferences with the shipped values as defaults.
 */
@SuppressLint("StaticFieldLeak")
object AppContextHolder {
    lateinit var context: Context

    /** How the app was opened; 1 after a notification click. */
    var launchType = 0
        private set

    fun isTest(): Boolean = spHelper().readString("SP_IS_TEST").toBoolean()

    fun setType(type: Int) {
        launchType = type
    }

    fun ensureInitialized() {
        check(::context.isInitialized) { "AppContextHolder: the Application has not set the context" }
    }

    fun attachChannel(data: ReportData) {
        data.channel = ChannelInfo.instance.channel()
    }

    fun getDefaultOrientation(): String = spHelper().readString("SP_DEFAULT_ORIENTATION")

    fun getGameUrl(): String = spHelper().readString("SP_GAME_URL")

    fun getBrand(): String = spHelper().readString("SP_BRAND")

    fun sendFeedback(data: ReportData) {
        ReportLogManager.getInstance().sendActiveFeedback(data, null)
    }
}
