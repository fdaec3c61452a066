package com.evvavel.sdk.extensions

/** dp to px in function form, for callers that use it so. */
fun getDpToPx(dp: Int): Int = dp.dpToPx

@JvmName("intGetDpToPx")
fun Int.getDpToPx(): Int = dpToPx
