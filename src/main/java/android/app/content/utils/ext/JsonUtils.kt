package android.app.content.utils.ext

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Values that serialize to an array, primitive or null yield an empty JSONObject.
 */
fun Any?.toJsonObject(): JSONObject {
    var org = JSONObject()
    return try {
        val json = this.toJson()
        org = JSONObject(json)
        org
    } catch (e: Exception) {
        org
    }
}

fun Any?.toJson(): String {
    val gson = getGson()
    return gson.toJson(this)
}

fun String?.parseJsonObject(): JSONObject {
    var org = JSONObject()
    return try {
        // Null becomes the text "null", which fails to parse, so null yields an empty object.
        org = JSONObject("" + this)
        org
    } catch (e: Exception) {
        org
    }
}

fun JSONArray?.toStringArray(): Array<String> {
    if (this == null) return emptyArray<String>()

    val length = this.length()
    return Array(length) {
        this.optString(it)
    }
}

/**
 * 单例模式的 Gson 创建
 */
private fun createGson(): Gson {
    return Gson()
}

private val gsonHolder by lazy { createGson() }
fun getGson(): Gson = gsonHolder
