// Stand-in for the image viewer library (com.stfalcon.imageviewer), written from its callers in this project.
package com.stfalcon.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Shows an image full screen in a dialog: the loader fills the ImageView, pinch or double tap
 * zooms, a drag pans the zoomed image, and back or a single tap closes it. Only the first image
 * is shown (callers pass one).
 */
class StfalconImageViewer<T> private constructor(private val builder: Builder<T>) {

    private val dialog: Dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    private val imageView = ImageView(builder.context)

    init {
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        builder.images.firstOrNull()?.let { builder.imageLoader(imageView, it) }
        val root = FrameLayout(builder.context)
        root.setBackgroundColor(builder.backgroundColor)
        root.addView(imageView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        attachGestures(root)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(builder.backgroundColor))
        dialog.setCancelable(true)
    }

    private fun show() {
        dialog.show()
        animateFromSource()
    }

    private fun dismiss() {
        dialog.dismiss()
    }

    /** Grows the image out of the view it was opened from, when one was given and laid out. */
    private fun animateFromSource() {
        val source = builder.transitionView ?: return
        imageView.post {
            if (source.width == 0 || imageView.width == 0) return@post
            val from = IntArray(2).also { source.getLocationOnScreen(it) }
            val to = IntArray(2).also { imageView.getLocationOnScreen(it) }
            imageView.pivotX = 0f
            imageView.pivotY = 0f
            imageView.translationX = (from[0] - to[0]).toFloat()
            imageView.translationY = (from[1] - to[1]).toFloat()
            imageView.scaleX = source.width.toFloat() / imageView.width
            imageView.scaleY = source.height.toFloat() / imageView.height
            imageView.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                    .setDuration(TRANSITION_MS)
                    .withEndAction { imageView.pivotX = imageView.width / 2f; imageView.pivotY = imageView.height / 2f }
                    .start()
        }
    }

    private fun attachGestures(root: FrameLayout) {
        val context = builder.context
        val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                zoomTo(imageView.scaleX * detector.scaleFactor)
                return true
            }
        })
        val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                dismiss()
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                zoomTo(if (imageView.scaleX > 1f) 1f else DOUBLE_TAP_ZOOM)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // When the image is not zoomed, a drag does nothing in this stub; the library's
                // viewer instead closes when the image is swiped away vertically.
                if (imageView.scaleX <= 1f) return false
                imageView.translationX -= dx
                imageView.translationY -= dy
                return true
            }
        })
        root.setOnTouchListener { _, event ->
            scaler.onTouchEvent(event)
            gestures.onTouchEvent(event)
            true
        }
    }

    private fun zoomTo(scale: Float) {
        val clamped = scale.coerceIn(1f, MAX_ZOOM)
        imageView.scaleX = clamped
        imageView.scaleY = clamped
        if (clamped == 1f) {
            imageView.translationX = 0f
            imageView.translationY = 0f
        }
    }

    /**
     * This builder keeps only the background colour and the transition view. The library's builder
     * also offers options such as a start position, an overlay view and a dismiss listener.
     */
    class Builder<T>(
            internal val context: Context,
            internal val images: Array<T>,
            internal val imageLoader: (ImageView, T) -> Unit
    ) {
        internal var backgroundColor: Int = Color.BLACK
        internal var transitionView: ImageView? = null

        fun withBackgroundColor(color: Int): Builder<T> = apply { backgroundColor = color }

        /** The image opens growing out of [imageView]. */
        fun withTransitionFrom(imageView: ImageView?): Builder<T> = apply { transitionView = imageView }

        fun show(): StfalconImageViewer<T> = StfalconImageViewer(this).also { it.show() }
    }

    private companion object {
        const val MAX_ZOOM = 4f
        const val DOUBLE_TAP_ZOOM = 2.5f
        const val TRANSITION_MS = 200L
    }
}
