/*
 * Tracks whether the app process is in the foreground: init registers the shared instance with the
 * process-wide lifecycle from a coroutine on appScope, and each event updates the companion flag
 * that other code reads.
 */
package android.app.content.utils

import android.app.content.utils.ext.appScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.launch
import logging.Logger

class AppLifecycleObserver : LifecycleEventObserver {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AppLifecycleObserver()
        }

        /**
         * Becomes true on ON_RESUME and false on ON_STOP, so it stays true through ON_PAUSE; it is
         * false before the first resume.
         */
        var isAppInForeground = false
    }

    private val TAG = "AppLifecycleObserver"

    fun init() {
        appScope().launch {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppLifecycleObserver)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        Logger.d(TAG, "onStateChanged: $event")
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                isAppInForeground = true
            }
            Lifecycle.Event.ON_STOP -> {
                isAppInForeground = false
            }
            else -> { /* do nothing */ }
        }
    }
}
