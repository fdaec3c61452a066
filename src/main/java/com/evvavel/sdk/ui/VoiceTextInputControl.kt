/*
 * A compound text input that switches between a microphone mode and a keyboard mode while keeping
 * all text in one edit field. In microphone mode, interim speech results are shown by appending
 * them to a committed base text. Each switch sets inputType and commits the base text straight
 * away. It then posts the button visibility, text restore and keyboard show or hide to the main
 * looper, and calls the mode listener synchronously, before that posted work runs. Sending calls
 * the submit listener and then clears both the field and the base text.
 */
package com.evvavel.sdk.ui

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.LinearLayout
import com.evvavel.sdk.databinding.VoiceTextInputControlBinding
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.Themes

class VoiceTextInputControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyle, defStyleRes) {
    private val binding: VoiceTextInputControlBinding

    private var onSwitchedToKeyboardListener: (() -> Unit)? = null
    private var onSwitchedToMicrophoneListener: (() -> Unit)? = null
    private var onSubmitListener: (() -> Unit)? = null
    /**
     * Committed text that interim results are appended to; it is either empty or ends with exactly
     * one space.
     */
    private var baseText = ""

    var shouldHideInputTypeControls: Boolean = true
    var inputType: InputType = InputType.Microphone

    init {
        binding = VoiceTextInputControlBinding.inflate(LayoutInflater.from(context), this, true)
        // Focusing the field switches to keyboard mode, even when the control is in microphone
        // mode.
        binding.voiceTextInput.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) switchToKeyboard()
        }
        binding.buttonSwitchToKeyboard.setOnTouchListener(OnTouchListener { _, event ->
            // This listener runs for every touch event; only the lift that ends a tap switches.
            if (event.action == MotionEvent.ACTION_UP) switchToKeyboard()
            // Returning false leaves the touch unconsumed, so the button still gets its normal
            // handling.
            false
        })
        binding.buttonSwitchToMicrophone.setOnTouchListener(OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) switchToMicrophone()
            false
        })

        binding.buttonSend.setOnClickListener {
            // The submit listener runs before clearText, so it can still read text.
            onSubmitListener?.invoke()
            clearText()
        }

        Themes.stylizeImageViewTint(binding.buttonSend)
        Themes.stylizeTextColor(binding.voiceTextInput)
    }

    /**
     * The getter trims, so a field holding "  hi " reads as "hi"; the setter writes the value
     * untrimmed.
     */
    var text: String
        get() = binding.voiceTextInput.text.trim().toString()
        set(value) {
            binding.voiceTextInput.setText(value)
        }

    fun setOnSwitchedToMicrophoneListener(listener: () -> Unit) {
        onSwitchedToMicrophoneListener = listener
    }

    fun setOnSwitchedToKeyboardListener(listener: () -> Unit) {
        onSwitchedToKeyboardListener = listener
    }

    fun setOnSubmitListener(listener: () -> Unit) {
        onSubmitListener = listener
    }

    fun showMicrophoneButton() {
        binding.buttonSwitchToKeyboard.visibility = GONE
        binding.buttonSwitchToMicrophone.visibility = VISIBLE
    }

    fun showKeyboardButton() {
        binding.buttonSwitchToKeyboard.visibility = VISIBLE
        binding.buttonSwitchToMicrophone.visibility = GONE
    }

    fun hideInputTypeButtons() {
        binding.buttonSwitchToKeyboard.visibility = GONE
        binding.buttonSwitchToMicrophone.visibility = GONE
    }

    fun setInterimText(interimText: String) {
        // Rebuilt from baseText on every call, so each interim result replaces the last one:
        // baseText "hello " with "wor" and then "world" shows "hello world", not "hello worworld".
        text = baseText + interimText
    }

    fun updateBaseText() {
        // The text getter has already trimmed, so "hello" becomes "hello ", while an empty field
        // leaves baseText empty with no leading space.
        baseText = text.trim().toString()
        if (baseText.isNotEmpty()) {
            baseText += " "
        }
    }

    fun clearText() {
        text = ""
        // Resetting baseText as well keeps later interim results from reattaching words that were
        // already sent.
        baseText = ""
    }

    fun switchToKeyboard() {
        inputType = InputType.Keyboard
        updateBaseText()

        // Posted to the main looper, so this runs after the current event handler, such as the
        // touch listener, has returned.
        Handler(Looper.getMainLooper()).post {
            if (shouldHideInputTypeControls) {
                hideInputTypeButtons()
            } else {
                showMicrophoneButton()
            }

            text = baseText
            // Puts the cursor at the end, after the trailing space, so typing continues the
            // committed text.
            binding.voiceTextInput.setSelection(text.length)

            showKeyboard()
        }

        onSwitchedToKeyboardListener?.invoke()
    }

    fun switchToMicrophone() {
        inputType = InputType.Microphone
        updateBaseText()

        Handler(Looper.getMainLooper()).post {
            showKeyboardButton()
            text = baseText
            hideKeyboard()
        }

        onSwitchedToMicrophoneListener?.invoke()
    }

    fun showKeyboard() {
        (context as? Activity)?.let { activity ->
            KeyboardUtils.showKeyboard(activity, binding.voiceTextInput)
        }
    }

    fun hideKeyboard() {
        (context as? Activity)?.let { activity ->
            KeyboardUtils.hideKeyboard(activity)
        }
    }

    enum class InputType {
        Microphone, Keyboard
    }
}
