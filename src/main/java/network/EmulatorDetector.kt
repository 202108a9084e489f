package network

import android.os.Build
import app.network.ShellUtils

object EmulatorDetector {

    /** True when the build looks like an emulator's, or the kernel says it runs under QEMU. */
    fun isEmulator(): Boolean {
        val buildLooksEmulated = Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.startsWith("unknown") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.PRODUCT.contains("sdk") ||
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        return buildLooksEmulated || ShellUtils.exec("getprop ro.kernel.qemu").successMsg.trim() == "1"
    }
}
