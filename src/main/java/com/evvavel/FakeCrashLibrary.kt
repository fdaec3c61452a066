package com.evvavel

import android.util.Log

/** Where a crash-reporting service would take the app's log; here it goes to the platform log. */
object FakeCrashLibrary {

    fun log(priority: Int, tag: String?, message: String) {
        Log.println(priority, tag ?: "Evvavel", message)
    }

    fun logWarning(t: Throwable) {
        Log.w("Evvavel", t)
    }

    fun logError(t: Throwable) {
        Log.e("Evvavel", "", t)
    }
}
