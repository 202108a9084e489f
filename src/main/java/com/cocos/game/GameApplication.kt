package com.cocos.game

import android.app.Application
import android.app.content.helper.OneSignalManager
import android.app.content.utils.AppLifecycleObserver
import app.network.NetworkUtils
import core.AppContextHolder

class GameApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
        AppLifecycleObserver.instance.init()
        NetworkUtils.registerNetworkCallback()
        OneSignalManager.preInit(this)
    }
}
