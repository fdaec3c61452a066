/*
 * Sets a WebView application cache path by looking the setter up through reflection, and does
 * nothing for null settings, a null or empty path, or API 33 onward.
 */
package com.evvavel.sdk.utils

import android.os.Build
import android.webkit.WebSettings

object WebSettingsUtils {
    fun handleWebSettings_setAppCachePath(webSettings: WebSettings?, appCachePath: String?) {
        webSettings?.let {
            if (!appCachePath.isNullOrEmpty()) {
                // setAppCachePath is no longer available from API 33 on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return
                }
                // Any lookup or invocation failure is caught as Throwable and ignored, so callers
                // never see an exception.
                try {
                    val setAppCachePath = WebSettings::class.java.getDeclaredMethod(
                        "setAppCachePath",
                        String::class.java
                    ).apply {
                        isAccessible = true
                    }

                    setAppCachePath?.invoke(it, appCachePath)
                } catch (t: Throwable) {
                }
            }
        }
    }
}
