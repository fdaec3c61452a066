/*
 * Shakes a view sideways by animating its translationX through a back-and-forth sequence that ends
 * at rest.
 */
package com.evvavel.extensions

import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator

fun View.startShakeAnimation(context: Context) {
    // Offsets scale with the view's width. A 300 px view gives a delta of 3 px, so the widest
    // swing is 15 px either way. A view with zero width does not move.
    val translationDelta = width / 100f
    ObjectAnimator.ofFloat(
        this,
        "translationX",
        2 * translationDelta,
        -5 * translationDelta,
        5 * translationDelta,
        -5 * translationDelta,
        5 * translationDelta,
        -5 * translationDelta,
        3 * translationDelta,
        -2 * translationDelta,
        translationDelta,
        0f
    ).apply {
        duration = 700
        interpolator = LinearInterpolator(context, null)
        start()
    }
}
