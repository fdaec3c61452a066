/*
 * Starts a conversation: resets the avatar size in the view, tells the state machine which size
 * applies, then loads the procedure's conversation.
 */
package com.evvavel.sdk.api

import com.evvavel.sdk.utils.EvvavelStateMachine

class InitConversationAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.setAvatarSize(false)
        EvvavelStateMachine.instance.setAvatarSize(if (activity.isMuteMode) "small" else "big")
        activity.viewModel.getConversation(activity.procedureId)
    }
}
