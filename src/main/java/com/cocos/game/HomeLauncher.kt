package com.cocos.game

import android.app.Activity
import android.app.content.ad.ShowAdPage
import android.content.Intent

/** Takes the app from the splash to the game page. */
class HomeLauncher private constructor() {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HomeLauncher() }
    }

    /** Starts the game page and finishes [activity]; a splash already leaving goes home once. */
    fun launchHome(activity: Activity) {
        if (activity.isFinishing) return
        activity.startActivity(Intent(activity, ShowAdPage::class.java))
        activity.finish()
    }
}
