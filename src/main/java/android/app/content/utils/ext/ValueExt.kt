/*
 * Null-tolerant value helpers: URL checks and query rewriting built on Uri, number conversions
 * that return a default instead of throwing, and Boolean shortcuts for choosing between two
 * values.
 */
package android.app.content.utils.ext

import androidx.core.net.toUri
import callback.RefreshCallback

/**
 * Only checks the prefix, so https and a bare "httpfoo" both count.
 */
fun String?.isHttpUrl() = !this.isNullOrEmpty() && this.startsWith("http")

fun String?.setQueryParams(vararg params: Pair<String, String>): String {
    if (this == null) return ""
    val uri = this.toUri()
    // The query is cleared and rebuilt from a map, so a new pair replaces an existing key in
    // place. For example, "a?x=1&y=2" with ("y","3") and ("z","") becomes "a?x=1&y=3".
    val builder = uri.buildUpon().clearQuery()

    val map = uri.queryParameterNames.associateWith {
        uri.getQueryParameter(it).orEmpty()
    }.toMutableMap().apply {
        for (item in params) {
            if (item.second.isNotEmpty()) { // 限制 key 必须有值，否则忽略此参数
                this[item.first] = item.second
            }
        }
    }

    for (item in map.entries) {
        builder.appendQueryParameter(item.key, item.value)
    }

    return builder.build().toString()
}

/**
 * Numbers convert directly, and anything else goes through its string form; for example, "2.5"
 * gives 2.5, while "abc" or null gives defaultValue.
 */
fun Any?.toFloat(defaultValue: Float = 0f): Float {
    return try {
        if (this != null) {
            return if (this is Number) {
                this.toFloat()
            } else {
                java.lang.Float.parseFloat(this.toString())
            }
        }
        defaultValue
    } catch (e: Exception) {
        defaultValue
    }
}

fun Any?.toLong(defaultValue: Long = 0): Long {
    return try {
        if (this != null) {
            return if (this is Number) {
                this.toLong()
            } else {
                java.lang.Long.parseLong(this.toString())
            }
        }
        defaultValue
    } catch (e: Exception) {
        defaultValue
    }
}

fun Any?.toInt(defaultValue: Int = 0): Int {
    return try {
        if (this != null) {
            return if (this is Number) {
                this.toInt()
            } else {
                // parseInt rejects decimals, so "2.5" returns defaultValue while the Number 2.5
                // truncates to 2.
                java.lang.Integer.parseInt(this.toString()) // 兼容字符串数字
            }
        }
        defaultValue
    } catch (e: Exception) {
        defaultValue
    }
}

fun <T : Any> Boolean.ternary(ifTrue: T, other: T): T =
    if (this) ifTrue else other

/**
 * Unlike ternary, only the chosen callback is invoked.
 */
fun <T> Boolean.ifElseLazy(
    ifBlock: RefreshCallback<T>,
    elseBlock: RefreshCallback<T>
): T =
    if (this) ifBlock.invoke() else elseBlock.invoke()

fun String?.isSameHost(url1: String): Boolean {
    return try {
        val uri1 = this?.toUri() ?: return false
        val uri2 = url1.toUri()
        val host1 = uri1.host?.lowercase()
        val host2 = uri2.host?.lowercase()
        // Hosts compare case-insensitively, and a URL without a host never matches.
        host1 != null && host1 == host2
    } catch (e: Exception) {
        false
    }
}

fun String?.getLastPathSegment(): String {
    // Null, no slash, or a slash at the end yields the current millisecond time.
    val url = this ?: return System.currentTimeMillis().toString()
    val startIndex = url.lastIndexOf("/")
    // 检查索引是否有效
    if (startIndex == -1 || startIndex == url.length - 1) {
        return System.currentTimeMillis().toString()
    }

    return url.substring(startIndex + 1)
}
