/*
 * Deferred action forwarding a voice or text input send click to the activity.
 */
package com.evvavel.sdk.api

class VoiceTextInputSendClickAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.onVoiceTextInputSendClick()
    }

}
