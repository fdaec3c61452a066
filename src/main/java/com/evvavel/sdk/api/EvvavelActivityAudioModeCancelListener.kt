/*
 * Cancelling the audio-mode dialog switches mute mode off and saves that before running the
 * callback, so the callback already sees the new state.
 */
package com.evvavel.sdk.api

import android.content.DialogInterface
import com.evvavel.sdk.utils.LibUtils

class EvvavelActivityAudioModeCancelListener(private val activity: EvvavelActivity, val onResult: () -> Unit) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        activity.isMuteMode = false
        LibUtils.saveIsMuteMode(activity.isMuteMode)
        onResult()
    }

}
