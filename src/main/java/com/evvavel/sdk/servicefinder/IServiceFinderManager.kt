/*
 * Contract for launching the service finder activity from an SDK activity with a request code.
 */
package com.evvavel.sdk.servicefinder

import com.evvavel.sdk.ui.EvvavelBaseActivity

interface IServiceFinderManager {

    fun startServiceFinderActivity(context: EvvavelBaseActivity, requestCode: Int)
}
