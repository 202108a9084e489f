package adjust

import android.app.content.utils.ext.parseJsonObject
import android.app.content.utils.ext.spHelper
import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import core.AppContextHolder
import logging.Logger
import network.GameConfig
import org.json.JSONObject

/** Attribution through the Adjust SDK, driven by the game page. */
object AdjustManager {
    private const val TAG = "AdjustManager"

    private var appToken: String? = null
    private var adid: String? = null
    private var googleAdId: String? = null

    /** Event name to event token, from the page or the saved config. */
    private var eventTokens = JSONObject()

    fun getGoogleAdId(): String? = googleAdId

    fun getAdjustDeviceId(): String? = adid

    /** Starts the SDK with [appToken], once per token. */
    fun setAdjustId(context: Context, appToken: String) {
        if (appToken.isEmpty() || appToken == this.appToken) return
        this.appToken = appToken
        Logger.i(TAG, "setAdjustId: $appToken")
        val environment = if (AppContextHolder.isTest()) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val config = AdjustConfig(context.applicationContext, appToken, environment)
        config.setOnAttributionChangedListener { Adjust.getAdid { adid = it } }
        Adjust.initSdk(config)
        Adjust.getAdid { adid = it }
        Adjust.getGoogleAdId(context.applicationContext) { googleAdId = it }
    }

    /** [tokens] maps event names to Adjust event tokens, as a JSON object. */
    fun setAdjustEventToken(tokens: String?) {
        eventTokens = tokens.parseJsonObject()
    }

    /** Tracks [token] with the pairs of [json] as callback parameters. */
    fun sendAdjustEvent(token: String, json: String) {
        val event = AdjustEvent(token)
        val params = json.parseJsonObject()
        for (key in params.keys()) {
            event.addCallbackParameter(key, params.optString(key))
        }
        Adjust.trackEvent(event)
    }

    /** Tracks the token mapped to [event], or [event] itself as the token. */
    fun trackEvent(event: String?) {
        if (event.isNullOrEmpty()) return
        Adjust.trackEvent(AdjustEvent(eventTokens.optString(event).ifEmpty { event }))
    }

    fun setAdjustChannel(channel: String?) {
        if (!channel.isNullOrEmpty()) Adjust.addGlobalCallbackParameter("channel", channel)
    }

    /** Adds the pairs of the JSON [param] to every later package. */
    fun setAdjustParam(param: String?) {
        val params = param.parseJsonObject()
        for (key in params.keys()) {
            Adjust.addGlobalCallbackParameter(key, params.optString(key))
        }
    }

    /** Re-reads the saved config: its app token and event tokens. */
    fun onConfigChanged() {
        val config = spHelper().getString(GameConfig.getConfigKey(), "").parseJsonObject()
        config.optJSONObject("adjust_event_tokens")?.let { eventTokens = it }
        setAdjustId(AppContextHolder.context, config.optString("adjust_app_token"))
    }
}
