/*
 * Deferred action that closes the activity with its finish animation.
 */
package com.evvavel.sdk.api

class FinishActivityAnimatedAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.finishActivityAnimated()
    }

}
