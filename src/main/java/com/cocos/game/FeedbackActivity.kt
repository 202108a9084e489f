/*
 * Collects an id, email and message from a full-screen form and submits them as feedback. On each
 * tap the handler checks the email with ValidationUtils and rejects an empty message, showing a
 * short toast for each failure. It then checks connectivity, and only when the device is connected
 * does it show a loading dialog and hand a ReportData to ReportLogManager. The send callback hides
 * the dialog and, if the activity is still alive, shows a non-cancelable alert whose button ends
 * the process.
 */
package com.cocos.game

import android.app.AlertDialog
import android.app.content.data.ReportData
import android.app.content.net.log.ReportLogManager
import android.app.content.utils.ext.ValidationUtils
import android.app.content.utils.ext.appScope
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.ui.LoadingUtils
import app.network.NetworkUtils
import app.network.SystemUtils
import com.cocos.game.databinding.ActivityFeedbackBinding
import core.AppContextHolder
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

class FeedbackActivity : AppCompatActivity() {

    private val TAG = FileUtils.getString("", "")
    override fun onCreate(savedInstanceState: Bundle?) {
        SystemUtils.setActivityFullScreen(this)
        super.onCreate(savedInstanceState)

        val binding = ActivityFeedbackBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.apply {
            val act = this@FeedbackActivity

            btnFeedback.setOnClickListener{
                val id = etId.text.toString()
                val email = etEmail.text.toString()
                val message = etMessage.text.toString()

                // The email is checked before the message, and each failure returns at once, so a
                // tap shows at most one toast; a bad email with an empty message yields only the
                // email toast.
                if (!ValidationUtils.isValidEmail(email)) {
                    val tips = FileUtils.getString("", "")
                    val context = AppContextHolder.context
                    // The toast is posted through appScope, and any exception while showing it is
                    // caught and printed so that it cannot propagate out of the click handler.
                    appScope().launch {
                        try {
                            Toast.makeText(context, tips, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return@setOnClickListener
                }
                if (message.isEmpty()) {
                    val tips = FileUtils.getString("", "")
                    val context = AppContextHolder.context
                    appScope().launch {
                        try {
                            Toast.makeText(context, tips, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    return@setOnClickListener
                }

                // Only the connected branch sends anything; an offline tap shows a toast and
                // leaves the form as it is for another try.
                if (NetworkUtils.refreshNetConnected()) {
                    // The loading dialog is hidden only inside the send callback, so it stays up
                    // until ReportLogManager invokes that callback.
                    LoadingUtils.toggleDialog(act, true)
                    ReportLogManager.getInstance().sendActiveFeedback(ReportData(id,email,message)) {
                        appScope().launch {
                            LoadingUtils.toggleDialog(act, false)
                            // The callback can arrive after the user has left, so the loading
                            // dialog is always toggled off but the alert is built only for a live
                            // activity.
                            if (!act.isFinishing && !act.isDestroyed) showAlert()
                        }
                    }
                }else{
                    val tips = FileUtils.getString("", "")
                    val context = AppContextHolder.context
                    appScope().launch {
                        try {
                            Toast.makeText(context, tips, Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }


    /**
     * The alert is non-cancelable, so back presses and outside taps cannot dismiss it and the
     * positive button is its only exit.
     */
    fun showAlert() {

        val builder = AlertDialog.Builder(this)

        builder.setCancelable(false)
        builder.setTitle(FileUtils.getString("", ""))
        builder.setMessage(FileUtils.getString("", ""))
        builder.setPositiveButton(
            FileUtils.getString("", "")) { _, _ ->
            finish()
            // The call runs after finish() and terminates the whole process with status -1, not
            // just this screen.
            exitProcess(-1)
        }
        builder.show()
    }
}
