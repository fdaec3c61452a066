/*
 * When invoked, reports the stored date string to the state machine as the "__calendar_date"
 * result.
 */
package com.evvavel.sdk.api

import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.utils.EvvavelStateMachine

class CalendarDateResultAction(private val strDate: String) : () -> Unit{
    override fun invoke() {
        EvvavelStateMachine.instance.receivedResult("__calendar_date", strDate)
    }
}
