/*
 * Holds a process-wide privacy-consent flag that starts false, so every requireGranted call logs
 * and returns false until setGranted(true) runs.
 */
package com.fh.fh_tpl.privacy

import android.util.Log

/**
 * Android 侧隐私授权状态：未授权时拦截调用方。
 */
object PrivacyGate {
    private const val TAG = "PrivacyGate"

    @Volatile
    private var granted: Boolean = false

    fun setGranted(value: Boolean) {
        granted = value
        Log.i(TAG, "privacy granted=$value")
    }

    fun isGranted(): Boolean = granted

    fun requireGranted(caller: String): Boolean {
        if (!granted) {
            Log.w(TAG, "$caller blocked: privacy not granted")
            return false
        }
        return true
    }
}
