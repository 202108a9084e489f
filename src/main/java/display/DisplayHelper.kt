package display

import android.annotation.SuppressLint
import android.content.Context

object DisplayHelper {
    /** The system's status bar height in pixels, 0 where it has none. */
    @SuppressLint("DiscouragedApi", "InternalInsetResource")
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
