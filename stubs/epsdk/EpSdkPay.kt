/*
 * Stand-in for the payment SDK (epsdk), which no registry serves. It takes no payment: pay
 * answers unpaid, and it reports the SDK ready with no payment method available.
 */
package epsdk

import android.content.Context

class EpSdkPay private constructor() {

    companion object {
        private val lazyInstance = EpSdkPay()

        fun getInstance(): EpSdkPay = lazyInstance
    }

    /** Answers false: nothing is paid through the stand-in. */
    fun pay(context: Context, json: String, callback: (Boolean) -> Unit) {
        callback(false)
    }

    fun isPayAvailable(context: Context): Boolean = false

    fun isSdkReady(): Boolean = true
}
