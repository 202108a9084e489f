/*
 * JSON helpers that share one lazily created Gson: toJsonObject serializes with it and reparses
 * the result into a JSONObject, and the parsing helpers return an empty object instead of
 * throwing.
 */
package android.app.content.utils.ext

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

fun Any?.toJsonObject(): JSONObject {
    return try {
        JSONObject(this.toJson())
    } catch (e: Exception) {
        JSONObject()
    }
}

fun Any?.toJson(): String {
    return getGson().toJson(this)
}

fun String?.parseJsonObject(): JSONObject {
    return try {
        // Concatenation turns null into the text "null", which fails to parse and yields an empty
        // object.
        JSONObject("" + this)
    } catch (e: Exception) {
        JSONObject()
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
