package android.app.content.utils.ext

import android.app.content.ad.ShowAdPage
import android.content.Intent
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import core.AppContextHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** App-wide scope on the main thread; one failed job does not cancel the others. */
fun appScope(): CoroutineScope = mainScope

/** App-wide scope for blocking I/O. */
fun ioScope(): CoroutineScope = backgroundScope

fun appContext() = AppContextHolder.context

/** The in-app web page, used when another page can't be opened. */
fun newIntent(): Intent = Intent(AppContextHolder.context, ShowAdPage::class.java)

object ValidationUtils {
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

/** Starts [contract] from this activity and suspends until its result comes back. */
suspend fun <I, O> ComponentActivity.launchForResult(contract: ActivityResultContract<I, O>, input: I): O =
    withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            var launcher: ActivityResultLauncher<I>? = null
            launcher = activityResultRegistry.register("result#" + System.nanoTime(), contract) { output ->
                launcher?.unregister()
                cont.resume(output)
            }
            try {
                launcher.launch(input)
            } catch (e: Exception) {
                launcher.unregister()
                throw e
            }
        }
    }
