/*
 * When invoked, has the activity stop recognition.
 */
package com.evvavel.sdk.api

class StopRecognitionAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.stopRecognition()
    }

}
