package network

import android.os.Build
import core.AppContextHolder

/** This app's package, as the system knows it. */
object AppInfo {
    private fun info() = AppContextHolder.context.let { it.packageManager.getPackageInfo(it.packageName, 0) }

    fun getPackageName(): String = AppContextHolder.context.packageName

    fun getBuildVersion(): String = info().versionName.orEmpty()

    @Suppress("DEPRECATION")
    fun getVersionCode(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info().longVersionCode.toInt() else info().versionCode
}
