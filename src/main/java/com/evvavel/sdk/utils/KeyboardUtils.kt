/*
 * Shows and hides the soft keyboard through the system input method service, or keeps a field from
 * raising it.
 */
package com.evvavel.sdk.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardUtils {

    fun hideKeyboard(activity: Activity) {
        // A new View is attached to no window, so its window token is null.
        val view = activity.currentFocus ?: View(activity)
        inputMethodManager(activity).hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(activity: Activity, view: View) {
        // Focus comes first because the input method shows only for the focused view;
        // SHOW_IMPLICIT lets the system decline the request.
        view.requestFocus()
        inputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** The field takes taps (for a picker) but brings up no keyboard. */
    fun disableSoftInput(editText: EditText) {
        editText.showSoftInputOnFocus = false
    }

    private fun inputMethodManager(context: Context) =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
