/*
 * Builds an overlay menu with two alternative button containers, one for mute mode and one for
 * voice mode, each with its own back and exit buttons. The host registers callbacks through the
 * listener setters, then calls show to fade one container in and hide to fade it out. Every press
 * goes through canClick, which keeps one timestamp for all buttons, so a press on any button
 * blocks the others for 500 ms. Mute and unmute fire their listener after the fade-out ends, while
 * back and exit fire at once without hiding the menu.
 */
package com.evvavel.sdk.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ConversationMenuBinding
import com.evvavel.sdk.extensions.dpToPx
import com.evvavel.sdk.utils.Themes

class ConversationMenu @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {

    /**
     * Callbacks and handler
     */
    private var onMuteListener: () -> Unit = {}
    private var onUnmuteListener: () -> Unit = {}
    private var onBackListener: () -> Unit = {}
    private var onExitListener: () -> Unit = {}
    /**
     * Posts to the main looper so the delayed hide of the version text runs on the UI thread;
     * clearing all its callbacks is how that pending hide is cancelled.
     */
    private var versionTextViewHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * View binding and click timing
     */
    private val binding = ConversationMenuBinding.inflate(LayoutInflater.from(context), this)
    private val fadeDuration = 150L
    private var lastClickTime: Long = 0
    private val clickDelay = 500 // no more than 1 click every 500ms (2 per second max)

    init {
        // Make listeners for the menu buttons
        binding.menuItemExitMuteMode.setOnClickListener { menuItemExitClick() }
        binding.menuItemExitVoiceMode.setOnClickListener { menuItemExitClick() }
        binding.menuItemBackMuteMode.setOnClickListener { menuItemBackClick() }
        binding.menuItemBackVoiceMode.setOnClickListener { menuItemBackClick() }
        binding.menuItemUnmute.setOnClickListener { menuItemUnmuteClick() }
        // A short tap on mute also dismisses the version text and cancels its pending auto-hide.
        binding.menuItemMute.setOnClickListener {
            binding.versionTextView.visibility = GONE
            versionTextViewHandler.removeCallbacksAndMessages(null)
            menuItemMuteClick()
        }
        // Clearing earlier callbacks first restarts the 5000 ms timer, so the text stays visible 5
        // s from the latest long press.
        binding.menuItemMute.setOnLongClickListener {
            binding.versionTextView.visibility = VISIBLE
            versionTextViewHandler.removeCallbacksAndMessages(null)
            versionTextViewHandler.postDelayed({
                binding.versionTextView.visibility = GONE
            }, 5000)
            // Returning true consumes the long press so the click listener does not also fire.
            true
        }

        hideNoAnimation()
        applyThemeColors()
    }

    fun onMuteListener(onMuteListener: () -> Unit) {
        this.onMuteListener = onMuteListener
    }

    fun onUnmuteListener(onUnmuteListener: () -> Unit) {
        this.onUnmuteListener = onUnmuteListener
    }

    fun onBackListener(onBackListener: () -> Unit) {
        this.onBackListener = onBackListener
    }

    fun onExitListener(onExitListener: () -> Unit) {
        this.onExitListener = onExitListener
    }

    private fun applyThemeColors() {
        // Apply all the various colors, themes, and styles.
        binding.menuItemMute.findViewWithTag<ImageView>("button_icon").let { Themes.stylizeImageViewTint(it) }
        binding.menuItemUnmute.findViewWithTag<ImageView>("button_icon").let { Themes.stylizeImageViewTint(it) }
        binding.menuItemBackMuteMode.findViewWithTag<ImageView>("button_icon").let { Themes.stylizeImageViewTint(it) }
        binding.menuItemBackVoiceMode.findViewWithTag<ImageView>("button_icon").let { Themes.stylizeImageViewTint(it) }
        binding.menuItemExitMuteMode.findViewWithTag<ImageView>("button_icon").let { Themes.stylizeImageViewTint(it) }
        binding.menuItemExitVoiceMode.findViewWithTag<ImageView>("button_icon").let { Themes.stylizeImageViewTint(it) }
        binding.versionTextView.let { Themes.stylizeTextColor(it) }
    }

    /**
     * Back and exit invoke their listener straight away, without fading the menu out.
     */
    private fun menuItemExitClick() {
        if (canClick()) onExitListener.invoke()
    }

    private fun menuItemBackClick() {
        if (canClick()) onBackListener.invoke()
    }

    fun setBackButtonVisibility(isVisible: Boolean) {
        binding.menuItemBackMuteMode.visibility = if(isVisible) VISIBLE else GONE
        binding.menuItemBackVoiceMode.visibility = if(isVisible) VISIBLE else GONE
    }

    fun setVersionText(text: String) {
        binding.versionTextView.text = text
    }

    /**
     * Passing the listener to hide defers it until the fade-out ends; if no container is visible
     * it never runs.
     */
    private fun menuItemMuteClick() {
        if (canClick()) hide(onMuteListener)
    }

    private fun menuItemUnmuteClick() {
        if (canClick()) hide(onUnmuteListener)
    }

    private fun hideNoAnimation() {
        // Hide the menu containers, no animation
        binding.menuContainerMuteMode.visibility = INVISIBLE
        // INVISIBLE rather than GONE keeps the containers laid out, so show can read their
        // measured sizes; alpha 0 is the start value for the fade-in.
        binding.menuContainerMuteMode.alpha = 0f
        binding.menuContainerVoiceMode.visibility = INVISIBLE
        binding.menuContainerVoiceMode.alpha = 0f
    }

    fun show(isMuteMode: Boolean, muteModeMenuPosition: PointF? = null) {
        hideNoAnimation()

        if (isMuteMode) {
            if (resources.getInteger(R.integer.locale_mirror_flip) != 0) {
                // it's RTL
                binding.menuContainerMuteMode.x =
                    (muteModeMenuPosition?.x ?: 0f) -
                            binding.menuContainerMuteMode.width +
                            (binding.menuItemUnmute.width / 2) - 10.dpToPx
            } else {
                // Puts the left edge half an unmute button left of the anchor, shifted by
                // 10.dpToPx; e.g. anchor x 300 and width 100 give 250 plus that offset. A null
                // position anchors at 0, and width / 2 is integer division.
                binding.menuContainerMuteMode.x =
                    (muteModeMenuPosition?.x ?: 0f) -
                            (binding.menuItemUnmute.width / 2) + 10.dpToPx
            }
            // Centres the container on the anchor vertically; e.g. y 400 and mute height 120 give
            // 340.
            binding.menuContainerMuteMode.y =
                (muteModeMenuPosition?.y ?: 0f) -
                        (binding.menuItemMute.height / 2)

            binding.menuContainerMuteMode.visibility = VISIBLE
            binding.menuContainerMuteMode.animate().setDuration(fadeDuration).alpha(1f).withLayer().start()
        } else {
            binding.menuContainerVoiceMode.visibility = VISIBLE
            binding.menuContainerVoiceMode.animate().setDuration(fadeDuration).alpha(1f).withLayer().start()

        }
    }

    /**
     * Checks the mute container first and sets the faded container INVISIBLE in the end action, so
     * later visibility checks see it hidden. When neither container is VISIBLE, nothing animates
     * and onComplete is not called.
     */
    fun hide(onComplete: (() -> Unit)? = null) {

        if (binding.menuContainerMuteMode.visibility == VISIBLE) {
            binding.menuContainerMuteMode.animate().setDuration(fadeDuration).alpha(0f).withLayer().withEndAction {
                binding.menuContainerMuteMode.visibility = INVISIBLE
                onComplete?.invoke()
            }.start()
        } else if (binding.menuContainerVoiceMode.visibility == VISIBLE) {
            binding.menuContainerVoiceMode.animate().setDuration(fadeDuration).alpha(0f).withLayer().withEndAction {
                binding.menuContainerVoiceMode.visibility = INVISIBLE
                onComplete?.invoke()
            }.start()
        }
    }

    /**
     * Example: with a press accepted at 1000 ms, one at 1300 ms fails (300 < 500) without moving
     * the timestamp, and one at 1500 ms passes because 500 is not less than 500.
     */
    private fun canClick(): Boolean {
        return if (SystemClock.elapsedRealtime() - lastClickTime < clickDelay) {
            false
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
            true
        }
    }
}
