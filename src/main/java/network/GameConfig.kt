package network

import android.app.content.utils.ext.spHelper

/** The keys under which the page saves the account and config, and the target country: settings. */
object GameConfig {
    fun getUserIdKey(): String = spHelper().readString("SP_USER_ID_KEY")

    fun getTokenKey(): String = spHelper().readString("SP_TOKEN_KEY")

    fun getConfigKey(): String = spHelper().readString("SP_CONFIG_KEY")

    fun getTdTargetCountry(): String = spHelper().readString("SP_TD_TARGET_COUNTRY")
}
