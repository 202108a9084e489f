package app.network

import android.os.Build
import android.view.WindowManager
import androidx.annotation.RequiresApi

object WindowUtils {
    @RequiresApi(Build.VERSION_CODES.P)
    fun setCutoutMode(lp: WindowManager.LayoutParams, mode: Int) {
        lp.layoutInDisplayCutoutMode = mode
    }
}
