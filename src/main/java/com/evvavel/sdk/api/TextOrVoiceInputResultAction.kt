/*
 * When invoked, reports the stored text to the state machine as the "__user_text_input" result.
 */
package com.evvavel.sdk.api

import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.utils.EvvavelStateMachine

class TextOrVoiceInputResultAction(private val resultText: String) : () -> Unit {
    override fun invoke() {
        EvvavelStateMachine.instance.receivedResult("__user_text_input", resultText)
    }

}
