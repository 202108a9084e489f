package com.cocos.game

/**
 * The app's hidden strings: the code asks for each through getString. This build holds no
 * decoder: it gives back the first argument as it is.
 */
object FileUtils {
    fun getString(value: String, key: String): String = value
}
