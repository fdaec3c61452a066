/*
 * When invoked, has the activity resume the avatar's speech.
 */
package com.evvavel.sdk.api

class ResumeAvatarSpeechAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.resumeAvatarSpeech()
    }

}
