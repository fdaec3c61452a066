package com.evvavel.sdk.utils

import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Switches the avatar between full size (voice mode) and the small round avatar in the top corner
 * (mute mode), where the mask covers everything outside the circle.
 */
class AvatarAnimation {

    interface IAnimation {
        fun onAnimationEnd()
    }

    companion object {
        private const val ZOOM_TIME = 300L
        private const val SMALL_AVATAR_SCALE = 0.4f
    }

    /** Hides the mask once the avatar is full size again. */
    val animFadeOut: Animation = AlphaAnimation(1f, 0f).apply {
        duration = ZOOM_TIME
        fillAfter = true
    }

    private val animFadeIn: Animation = AlphaAnimation(0f, 1f).apply {
        duration = ZOOM_TIME
        fillAfter = true
    }

    fun avatarZoomIn(context: Context, avatarContainer: View, isLayoutRtL: Boolean, listener: IAnimation, withAnimation: Boolean) {
        zoom(avatarContainer, isLayoutRtL, 1f, listener, withAnimation)
    }

    fun avatarZoomOut(context: Context, avatarContainer: View, avatarMask: View, isLayoutRtL: Boolean, listener: IAnimation, withAnimation: Boolean) {
        avatarMask.visibility = View.VISIBLE
        avatarMask.startAnimation(animFadeIn)
        zoom(avatarContainer, isLayoutRtL, SMALL_AVATAR_SCALE, listener, withAnimation)
    }

    private fun zoom(avatarContainer: View, isLayoutRtL: Boolean, scale: Float, listener: IAnimation, withAnimation: Boolean) {
        // Scaled towards the top corner on the reading-start side.
        avatarContainer.pivotX = if (isLayoutRtL) avatarContainer.width.toFloat() else 0f
        avatarContainer.pivotY = 0f
        if (withAnimation) {
            avatarContainer.animate().scaleX(scale).scaleY(scale).setDuration(ZOOM_TIME)
                .withEndAction { listener.onAnimationEnd() }.start()
        } else {
            avatarContainer.scaleX = scale
            avatarContainer.scaleY = scale
            listener.onAnimationEnd()
        }
    }
}
