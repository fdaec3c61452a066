package com.evvavel.sdk.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.evvavel.sdk.utils.Themes
import kotlin.math.min

/**
 * The listening indicator: circles in the theme colour grow from the centre and fade out, one
 * after another, while started.
 */
class PulsatorLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    companion object {
        private const val PULSE_COUNT = 3
        private const val PULSE_DURATION = 1500L
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var fraction = 0f

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = PULSE_DURATION
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener {
            fraction = it.animatedValue as Float
            invalidate()
        }
    }

    fun start() {
        paint.color = Themes.primaryColor
        animator.start()
    }

    fun stop() {
        animator.cancel()
        invalidate()
    }

    fun reset() {
        fraction = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!animator.isRunning) return
        val maxRadius = min(width, height) / 2f
        for (i in 0 until PULSE_COUNT) {
            // Each circle is a third of a cycle behind the one before it.
            val pulse = (fraction + i.toFloat() / PULSE_COUNT) % 1f
            paint.alpha = ((1f - pulse) * 255).toInt()
            canvas.drawCircle(width / 2f, height / 2f, maxRadius * pulse, paint)
        }
    }
}
