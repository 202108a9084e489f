/*
 * Shows and hides one shared, non-cancelable loading dialog holding a spinner and an optional
 * caption. toggleDialog builds the dialog on the first show and reuses it while the field holds
 * it. Hiding dismisses it and clears the field, so the next show builds a new one from the new
 * context and text. showInBackground runs the same toggle from a coroutine on appScope. Any
 * exception is logged and also clears the field.
 */
package app.ui

import android.app.Dialog
import android.app.content.utils.ext.appScope
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.launch

object LoadingUtils {

    /**
     * Null means no dialog has been built since the last hide or error.
     */
    private var dialog: Dialog? = null

    private fun createLayout(ctx: Context, txt: String): LinearLayout {
        val layout = LinearLayout(ctx).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Sizes go through dpToPx so they scale with density: at density 2.0 the 16 dp
                // radius is 32 px and the horizontal padding, 20 dp doubled, is 80 px.
                cornerRadius = 16.dpToPx(ctx).toFloat()
                setColor(Color.parseColor("#50333333"))
            }
            orientation = LinearLayout.VERTICAL // 垂直布局
            gravity = Gravity.CENTER
            setPadding(
                20.dpToPx(ctx) * 2,
                20.dpToPx(ctx),
                20.dpToPx(ctx) * 2,
                20.dpToPx(ctx)
            )
        }

        val progressBar = ProgressBar(ctx).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
        }

        layout.addView(progressBar)

        // With empty text only the spinner is shown.
        if (txt.isNotEmpty()) {
            val textView = TextView(ctx).apply {
                val textLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textLayoutParams.topMargin = 10.dpToPx(ctx) // top margin: 10
                layoutParams = textLayoutParams
                text = txt
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(Color.WHITE)
            }

            layout.addView(textView)
        }

        return layout
    }

    @JvmStatic
    fun showInBackground(ctx: Context?, show: Boolean) {
        // Always uses the default caption, since txt is not passed.
        appScope().launch {
            toggleDialog(ctx, show)
        }
    }

    @JvmStatic
    fun toggleDialog(ctx: Context?, show: Boolean, txt: String = "Loading...") {
        try {
            if (show) {
                // While a dialog exists, the given ctx and txt are ignored; with no dialog and a
                // null ctx, nothing is shown.
                if (dialog == null && ctx != null) {
                    dialog = Dialog(ctx).apply {
                        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        window?.setLayout(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT
                        )
                        window?.setGravity(Gravity.CENTER)
                        // Must come before setContentView, or Android throws.
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                        setContentView(createLayout(ctx, txt))
                        setCancelable(false)
                    }
                }

                // Avoids calling show again on a dialog that is already visible.
                if (dialog?.isShowing != true) dialog?.show()
            } else {
                if (dialog != null) {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    }
                    // Dropping the reference makes the next show build a fresh dialog.
                    dialog = null
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("LoadingUtils", "showDialog: ", e)
            // Forgets the dialog so the next call starts over.
            dialog = null
        }
    }

    /**
     * The result is truncated: at density 0.75, 10 dp gives 7.5, which becomes 7 px.
     */
    private fun Int.dpToPx(ctx: Context): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, toFloat(), ctx.resources.displayMetrics
    ).toInt()
}
