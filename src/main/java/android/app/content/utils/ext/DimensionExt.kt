/*
 * dpToPx turns any number or numeric string into pixels using the system display metrics;
 * unparsable values become 0 through toFloat.
 */
package android.app.content.utils.ext

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import display.DisplayHelper

fun Any.dpToPx(): Float {
    val dp = this.toFloat()
    val metrics = Resources.getSystem().displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
}

fun Context.getStatusBarHeight(): Int {
    return DisplayHelper.getStatusBarHeight(this)
}
