package channel

import android.app.content.utils.ext.spHelper
import android.content.Context
import org.json.JSONObject

/**
 * Reads the channel file shipped in assets; its name is the setting SP_CHANNEL_FILE.
 * A missing or unreadable file reads as an empty channel.
 */
object ChannelReader {

    /** The last file read, by name: the channel is asked for on every report. */
    private var cache: Pair<String, JSONObject>? = null

    @Synchronized
    private fun read(context: Context): JSONObject {
        val name = spHelper().readString("SP_CHANNEL_FILE")
        cache?.let { (cachedName, json) -> if (cachedName == name) return json }
        val json = try {
            JSONObject(context.assets.open(name).bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            JSONObject()
        }
        cache = name to json
        return json
    }

    fun getChannel(context: Context): String = read(context).optString("channel")

    fun getWalletData(context: Context, key: String): String =
        read(context).optJSONObject("wallet")?.optString(key).orEmpty()

    fun getReferId(context: Context): String? = read(context).optString("refer_id").ifEmpty { null }

    fun getAgentId(context: Context): String? = read(context).optString("agent_id").ifEmpty { null }
}
