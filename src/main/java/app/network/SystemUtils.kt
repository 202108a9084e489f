/*
 * Gathers device-level helpers: clearing WebView and cache data, opening a store page for a
 * package, making an activity immersive, storing and applying screen orientation, and reading or
 * writing the clipboard. Orientation is kept as a string by key through the context's putString
 * and getString extensions. getGameOrientation and getEnvOrientation fall back to
 * AppContextHolder's default when the stored value is empty, and setOrientation maps the string to
 * an ActivityInfo constant. setOrientationAndFullScreen and setOpenScreenOrientation set
 * orientation first and then call setActivityFullScreen, which delegates to hideSystemBars on the
 * activity's window.
 */
package app.network

import android.app.Activity
import android.app.content.utils.ext.putString
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import core.AppContextHolder
import logging.Logger.d
import logging.Logger.e
import logging.Logger.i
import android.app.content.utils.ext.getString
import files.FileUtils

object SystemUtils {
    private const val TAG = "SystemUtils"
    /**
     * Keys for the two stored orientations. Within this object only the game key is ever written.
     */
    private const val SP_GAME_ORIENTATION = "SP_GAME_ORIENTATION"
    private const val SP_ENV_ORIENTATION = "SP_ENV_ORIENTATION"

    fun clearCache() {
        d(TAG, "clearCache: ")
        try {
            with(AppContextHolder) {
                // Removes the WebView databases, both cache directories and every data-directory
                // entry whose name starts with app_webview. Any exception stops the remaining
                // deletions and is only printed.
                context.deleteDatabase("webview.db")
                context.deleteDatabase("webviewCache.db")
                FileUtils.deleteFile(context.cacheDir)
                FileUtils.deleteFile(context.externalCacheDir)
                context.dataDir.listFiles().forEach {
                    if (it.name.startsWith("app_webview")) {
                        d(TAG, "clearCache: ${it.absolutePath}")
                        FileUtils.deleteFile(it)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @JvmStatic
    fun openGooglePlayOrBuiltInMarket(context: Context, packageName: String): Boolean {
        // The Play attempt runs first. The return inside the also block exits the whole function,
        // so on failure the built-in market's result is returned, and otherwise true.
        return openGooglePlayStore(context, packageName).also {
            if (!it) {
                i(TAG, "Open GooglePlay fail, use build-in market")
                return openBuiltInMarket(context, packageName)
            }
        }
    }

    private fun openBuiltInMarket(context: Context, packageName: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // A market link with no target package lets the system pick any handler. NEW_TASK
                // is set because the context need not be an activity. If nothing handles the link,
                // startActivity throws and false is returned.
                data = Uri.parse("market://details?id=$packageName")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            e(TAG, "Open BuildIn Market fail", e)
        }
        return false
    }


    private fun openGooglePlayStore(context: Context, packageName: String): Boolean {
        var success = false
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                setPackage("com.android.vending")
            }

            // resolveActivity checks that the Play Store package can handle the market link before
            // launching. If it cannot, the same page is tried as an https web URL. False results
            // only when neither resolves or startActivity throws.
            val component = intent.resolveActivity(context.packageManager)

            if (component != null) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                success = true
            } else {
                val uri =
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                val webIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = uri
                }
                if (webIntent.resolveActivity(context.packageManager) != null) {
                    webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(webIntent)
                    success = true
                } else {
                    i(TAG, "Can not find any component to open GooglePlay")
                }
            }
        } catch (e: Exception) {
            e(TAG, "Open GooglePlay fail", e)
        }
        d(TAG, "Open GooglePlay $success")
        return success
    }


    /**
     * 设置全屏
     * @param activity Activity
     * @param showSystemBar Boolean
     * @param showNavigationBar Boolean
     */
    @JvmStatic
    fun setActivityFullScreen(
        activity: Activity,
        showSystemBar: Boolean = false,
        showNavigationBar: Boolean = false
    ) {
        activity.window.apply {
            hideSystemBars(this, showSystemBar, showNavigationBar)
        }
    }

    @JvmStatic
    fun setOrientationAndFullScreen(
        activity: Activity,
        orientation: String?,
        showSystemBar: Boolean = false,
        showNavigationBar: Boolean = false
    ) {
        setOrientation(activity, orientation)
        setActivityFullScreen(activity, showSystemBar, showNavigationBar)
    }

    /**
     * 整体隐藏系统栏
     * @param window Window
     * @param hideCutout Boolean
     * @param showNavigationBar Boolean
     */
    @JvmStatic
    fun hideSystemBars(
        window: Window,
        hideCutout: Boolean,
        showNavigationBar: Boolean,
    ) {
        with(window) {
            // When the navigation bar is to stay hidden, the legacy systemUiVisibility flags and
            // FLAG_FULLSCREEN are applied as well as the insets controller calls. With
            // showNavigationBar true neither is set, so only the status bar is hidden.
            if (!showNavigationBar) {
                decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
            // Turning off decor fitting lets content draw into the space the bars leave.
            // BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets the user swipe hidden bars back
            // temporarily.
            WindowCompat.setDecorFitsSystemWindows(this, false)
            WindowInsetsControllerCompat(this, decorView).apply {
                hide(WindowInsetsCompat.Type.statusBars()) // 隐藏状态栏
                systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                if (showNavigationBar) {
                    show(WindowInsetsCompat.Type.navigationBars())
                } else {
                    hide(WindowInsetsCompat.Type.navigationBars())
                }
            }
            // Cutout modes exist only from API 28. hideCutout true keeps content out of the cutout
            // (NEVER), while false lets it extend into the short edges. setActivityFullScreen
            // passes its showSystemBar value here. Assigning attributes back hands the modified
            // LayoutParams to the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes = attributes.apply {
                    WindowUtils.setCutoutMode(
                        this,
                        if (hideCutout) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    )
                }
            }
        }
    }

    /**
     * 获取环境设定方向
     *
     * @return String
     */
    fun getEnvOrientation(): String {
        // An empty stored string falls back to AppContextHolder's default orientation, and the
        // chosen value is logged.
        return AppContextHolder.context.getString(SP_ENV_ORIENTATION).ifEmpty {
            AppContextHolder.getDefaultOrientation()
        }.also {
            d(TAG, "getEnvOrientation: orientation=$it")
        }
    }


    /**
     * 获取游戏设定方向
     *
     * @return String
     */
    fun getGameOrientation(): String {
        // Applies the same fallback rule as getEnvOrientation, but reads the key that
        // setGameOrientation writes.
        return AppContextHolder.context.getString(SP_GAME_ORIENTATION).ifEmpty {
            AppContextHolder.getDefaultOrientation()
        }.also {
            d(TAG, "getGameOrientation: orientation=$it")
        }
    }

    /**
     * 设定游戏的方向
     *
     * @param orientation String
     */
    fun setGameOrientation(orientation: String) {
        AppContextHolder.context.putString(SP_GAME_ORIENTATION, orientation)
    }


    /**
     * 设定环境方向
     *
     * @param activity Activity
     * @param orientation String?
     */
    @JvmStatic
    fun setOrientation(activity: Activity, orientation: String?) {
        d(TAG, "setOrientation: orientation=${orientation}")
        // "1" and "2" are shorthands for "portrait" and "unspecified"
        val orientationString = if (orientation.isNullOrEmpty()) {
            getGameOrientation()
        } else when (orientation) {
            "1" -> "portrait"
            "2" -> "unspecified"
            else -> orientation
        }
        // Only portrait and unspecified are matched exactly. Any other string, such as landscape
        // or an unknown value, selects USER_LANDSCAPE, which allows either landscape direction
        // subject to the user's rotation setting.
        val orientationNow = when (orientationString) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "unspecified" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
        }
        activity.requestedOrientation = orientationNow
    }


    /**
     * 设定启动页面的方向
     *
     * @param activity Activity
     */
    @JvmStatic
    fun setOpenScreenOrientation(activity: Activity) {
        // Orientation is applied before full screen, the same order as
        // setOrientationAndFullScreen. Status and navigation bars use their hidden defaults.
        val orientation = getGameOrientation()
        d(TAG, "setIntOpenScreen: orientation=${orientation}")
        setOrientation(activity, orientation)
        setActivityFullScreen(activity)
    }

    /**
     * 是否是竖屏
     *
     * @return Boolean
     */
    fun isPortrait(): Boolean {
        // Reads only the default orientation, not the stored game or environment value, so
        // setGameOrientation does not change this result.
        return AppContextHolder.getDefaultOrientation() == "portrait"
    }

    fun getClipboardText(context: Context): CharSequence {
        val mClipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        val clipData = mClipboardManager.primaryClip
        // Only the first clip item is used, and coerceToText turns non-text items such as URIs
        // into text. A missing clip, an empty clip or null text all return an empty string.
        if (clipData != null && clipData.itemCount > 0) {
            val item = clipData.getItemAt(0)
            val text = item.coerceToText(context)
            if (text != null) {
                return text
            }
        }
        return ""
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The new plain-text clip replaces the current primary clip under a fixed label.
        val clip = ClipData.newPlainText("Label", text)
        clipboard.setPrimaryClip(clip)
    }
}
