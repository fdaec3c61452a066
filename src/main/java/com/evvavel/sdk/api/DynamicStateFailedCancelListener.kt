/*
 * Cancelling the dialog makes the view model request the dynamic state again with the same params.
 */
package com.evvavel.sdk.api

import android.content.DialogInterface

class DynamicStateFailedCancelListener(private val activity: EvvavelActivity, val params: ArrayList<String>) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        activity.viewModel.getDynamicState(params)
    }

}
