package app.compat

import android.os.Build
import app.platform.PlatformSupport

/**
 * Uses Throwable.addSuppressed when the SDK level is unknown or at least 19,
 * otherwise falls back to the base implementation.
 */
abstract class AddSuppressedHandler : PlatformSupport() {

    /**
     * An unknown SDK level (null) counts as new enough, so a plain JVM uses addSuppressed.
     */
    private fun isAtLeastSdk(sdkVersion: Int): Boolean =
        BuildSdk.sdkInt?.let { it >= sdkVersion } ?: true

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * Read by reflection once, on first access; any lookup failure or non-positive value gives
     * null.
     */
    private object BuildSdk {
        @JvmField
        val sdkInt: Int? = runCatching {
            val versionClass = Class.forName("android.os.Build\$VERSION")
            val field = versionClass.getField("SDK_INT")
            field.get(null) as? Int
        }.getOrNull()?.takeIf { it > 0 }
    }
}
