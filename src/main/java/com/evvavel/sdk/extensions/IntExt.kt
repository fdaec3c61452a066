/*
 * Converts between pixels and dp using the system display density. For example, at density 2,
 * 48.dpToPx is 96, and 3.pxToDp rounds 1.5 up to 2.
 */
package com.evvavel.sdk.extensions

import android.content.res.Resources
import kotlin.math.roundToInt

val Int.pxToDpF: Float
    get() = this / Resources.getSystem().displayMetrics.density

val Int.pxToDp: Int
    get() = this.pxToDpF.roundToInt()

val Int.dpToPxF: Float
    get() = this * Resources.getSystem().displayMetrics.density

val Int.dpToPx: Int
    get() = this.dpToPxF.roundToInt()
