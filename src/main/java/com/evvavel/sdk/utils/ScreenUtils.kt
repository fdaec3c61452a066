/*
 * Reads display sizes in pixels from the system resources; the available height is the full height
 * minus the Android status bar height, looked up by resource name.
 */
package com.evvavel.sdk.utils

import android.content.res.Resources

internal object ScreenUtils {

    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    val availableScreenHeight: Int
        get() {
            val resources = LibUtils.applicationContext.resources

            val resId = resources.getIdentifier("status_bar_height", "dimen", "android")

            return if (resId > 0) screenHeight - resources.getDimensionPixelSize(resId) else 0
        }
}
