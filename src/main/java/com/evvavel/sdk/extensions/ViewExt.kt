/*
 * Extension functions that start and stop a self-repeating scale pulse on a View, using the View's
 * ViewPropertyAnimator.
 */
package com.evvavel.sdk.extensions

import android.view.View

fun View.stopAllAnimations() {
    // Cancelling stops the running step, and its end action never fires, which breaks the
    // heartbeat loop.
    animate().cancel()
}

// Two quick pulses, then the sequence restarts itself until the animation is cancelled.
fun View.startHeartBeatAnimation() {
    // Each cycle takes 300 ms of delay plus four 220 ms steps, 1180 ms in all. The delay is reset
    // to 0 for the second step because the animator keeps its last settings.
    animate().setStartDelay(300).setDuration(220).scaleX(1.25f).scaleY(1.25f).withLayer()
        .withEndAction {
            animate().setStartDelay(0).setDuration(220).scaleX(1f).scaleY(1f).withLayer()
                .withEndAction {
                    animate().setDuration(220).scaleX(1.25f).scaleY(1.25f).withLayer()
                        .withEndAction {
                            animate().setDuration(220).scaleX(1f).scaleY(1f).withLayer()
                                .withEndAction {
                                    startHeartBeatAnimation()
                                }.start()
                        }.start()
                }.start()
        }.start()
}
