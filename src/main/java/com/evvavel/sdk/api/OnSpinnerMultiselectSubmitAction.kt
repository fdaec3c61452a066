/*
 * On multiselect submit, has the activity send the spinner or button result.
 */
package com.evvavel.sdk.api

class OnSpinnerMultiselectSubmitAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        activity.sendSpinnerOrButtonResultToStateMachine()
    }

}
