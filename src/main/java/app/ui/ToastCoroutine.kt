/*
 * Shows a short toast and prints the stack trace if showing throws.
 */
package app.ui

import android.content.Context
import android.widget.Toast

fun showToast(context: Context, message: String) {
    try {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
