/*
 * After 500 ms on the main thread, opens the voice panel's keyboard only when keyboard input
 * applies.
 */
package com.evvavel.sdk.api

import android.os.Handler
import com.evvavel.sdk.ui.VoiceTextInputControl

class VoiceTextInputShowKeyboardAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        val handler = Handler(activity.mainLooper)
        handler.postDelayed({
            // This is checked when the delay ends, not at invocation, so a mode change made in
            // between still counts.
            val muteMode = (activity.isMuteMode || activity.binding.inputVoicePanel.inputType == VoiceTextInputControl.InputType.Keyboard)
            if (muteMode) {
                activity.binding.inputVoicePanel.showKeyboard()
            }
        }, 500)
    }

}
