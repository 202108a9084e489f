/*
 * Shows the system splash screen for at least 200 ms, then fades its view out over 100 ms and
 * opens the home screen through HomeLauncher. A coroutine waits 1500 ms and opens home itself if
 * the animation's end action has not set isHaveExit by then.
 */
package com.cocos.game

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import android.app.content.utils.ext.appScope
import logging.Logger
import app.network.SystemUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("CustomSplashScreen")
class StartActivity : AppCompatActivity() {

    private val TAG = FileUtils.getString("", "")

    private fun goHome(){
        HomeLauncher.instance.launchHome(this)
    }

    private var splashStartTime = 0L


    override fun onCreate(savedInstanceState: Bundle?) {
        // The start time is recorded before the splash is installed, so the 200 ms minimum counts
        // from the start of onCreate.
        splashStartTime =  SystemClock.elapsedRealtime()
        val splashScreen = installSplashScreen()
        SystemUtils.setOpenScreenOrientation(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)


        splashScreen.setKeepOnScreenCondition {
            // The condition is polled repeatedly; at 150 ms it is true and the splash stays, while
            // at 210 ms it is false and the exit listener runs.
            SystemClock.elapsedRealtime() - splashStartTime < 200
        }
        splashScreen.setOnExitAnimationListener { viewProvider ->
            Logger.d(TAG,"onCreate: setOnExitAnimationListener isHaveExit=$isHaveExit")
            viewProvider.view.animate()
                .alpha(0f)
                .setDuration(100L)
                .withEndAction {
                    viewProvider.remove()
                    // The flag is set before goHome so that a timer check running after this point
                    // skips its own launch.
                    isHaveExit = true
                    goHome()
                }
                .start()
        }

        // Opens home anyway if the splash exit animation has not done it in time
        appScope().launch {
            delay(1500)
            Logger.d(TAG,"onCreate: isHaveExit=$isHaveExit")
            if(!isHaveExit){
                goHome()
            }
        }
    }

    private var isHaveExit = false
}
