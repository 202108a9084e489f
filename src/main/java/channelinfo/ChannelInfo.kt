package channelinfo

import android.app.content.utils.ext.spHelper
import channel.ChannelReader
import core.AppContextHolder

/** The app's channel, from the shipped channel file, and the logged-in user as external id. */
class ChannelInfo private constructor() {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ChannelInfo() }
    }

    fun channel(): String = ChannelReader.getChannel(AppContextHolder.context)

    /** The user id the page saved, or null when nobody is logged in. */
    fun externalId(): String? = spHelper().userId.ifEmpty { null }
}
