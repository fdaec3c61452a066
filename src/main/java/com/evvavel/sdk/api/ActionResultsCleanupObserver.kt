/*
 * On each emission of an observed Void LiveData, clears the state machine's stored action results.
 */
package com.evvavel.sdk.api

import androidx.lifecycle.Observer
import com.evvavel.sdk.utils.EvvavelStateMachine

object ActionResultsCleanupObserver : Observer<Void> {
    override fun onChanged(v: Void?) {
        EvvavelStateMachine.instance.cleanActionResultsData()
    }
}
