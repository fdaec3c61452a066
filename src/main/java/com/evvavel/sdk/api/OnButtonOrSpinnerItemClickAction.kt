/*
 * When invoked, has the activity send its spinner or button result.
 */
package com.evvavel.sdk.api

class OnButtonOrSpinnerItemClickAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.sendSpinnerOrButtonResultToStateMachine()
    }

}
