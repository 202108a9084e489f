package app.network

import adjust.AdjustManager
import android.annotation.SuppressLint
import android.app.content.utils.ext.spHelper
import android.net.Uri
import android.os.Build
import android.provider.Settings
import core.AppContextHolder
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/** Identifiers and facts of this device. */
object DeviceInfo {
    private const val SP_GSF_ID = "SP_GSF_ID"
    private const val SP_PS = "SP_PS"

    /** No OAID provider runs here: the advertising id the attribution SDK reported, else "". */
    fun getOaid(): String = AdjustManager.getGoogleAdId().orEmpty()

    /** A stable id made from the Android id and the model. */
    fun getDeviceId(): String? {
        val androidId = getAndroidId() ?: return null
        return UUID.nameUUIDFromBytes("$androidId/${Build.MANUFACTURER}/${Build.MODEL}".toByteArray()).toString()
    }

    /** The Google Services Framework id the page saved, else the one Google's services hold, in hex. */
    fun getGsfId(): String? {
        spHelper().readString(SP_GSF_ID).ifEmpty { null }?.let { return it }
        return try {
            val uri = Uri.parse("content://com.google.android.gsf.gservices")
            AppContextHolder.context.contentResolver.query(uri, null, null, arrayOf("android_id"), null)?.use {
                if (it.moveToFirst() && it.columnCount >= 2) it.getString(1)?.toLongOrNull()?.let(java.lang.Long::toHexString) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    fun setGsfId(gsfId: Long) {
        spHelper().putString(SP_GSF_ID, java.lang.Long.toHexString(gsfId))
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String? =
        Settings.Secure.getString(AppContextHolder.context.contentResolver, Settings.Secure.ANDROID_ID)

    fun setPs(ps: String) {
        spHelper().putString(SP_PS, ps)
    }

    /** The device's make, system, screen and locale as JSON, with the ps the page set. */
    fun getDeviceConfig(): String? {
        val metrics = AppContextHolder.context.resources.displayMetrics
        return JSONObject()
            .put("brand", Build.BRAND)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("release", Build.VERSION.RELEASE)
            .put("width", metrics.widthPixels)
            .put("height", metrics.heightPixels)
            .put("density", metrics.density.toDouble())
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("ps", spHelper().readString(SP_PS))
            .toString()
    }
}
