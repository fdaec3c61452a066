/*
 * Shows the soft keyboard for the input text field 500 ms after being invoked, posted to the
 * activity's main thread.
 */
package com.evvavel.sdk.api

import android.os.Handler
import com.evvavel.sdk.utils.KeyboardUtils

class ShowInputKeyboardAction(private val activity: EvvavelActivity) : () -> Unit {
    override fun invoke() {
        val handler = Handler(activity.mainLooper)
        handler.postDelayed({
            KeyboardUtils.showKeyboard(activity, activity.binding.inputTextField)
        }, 500)
    }

}
