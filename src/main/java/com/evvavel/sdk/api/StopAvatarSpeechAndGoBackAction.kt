/*
 * Stops the avatar speaking first, then moves the activity back to the previous state.
 */
package com.evvavel.sdk.api

class StopAvatarSpeechAndGoBackAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.stopAvatarSpeech()
        activity.goPreviousState()
    }

}
