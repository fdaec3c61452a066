/*
 * TextInputLayout that adds a custom error drawable state while a non-empty error is set, so
 * drawable selectors can style the error case.
 */
package com.evvavel.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout
import com.evvavel.R

class LoginTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    TextInputLayout(context, attrs, defStyle) {
    companion object {
        private val ERROR_STATE = intArrayOf(R.attr.state_error)
    }

    private var hasError = false
    override fun setError(errorText: CharSequence?) {
        // Null or empty text clears the flag.
        hasError = errorText != null && errorText.isNotEmpty()
        refreshDrawableState()
        super.setError(errorText)
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so mergeDrawableStates has room for the single error state.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (hasError) {
            mergeDrawableStates(drawableState, ERROR_STATE)
        }
        return drawableState
    }
}
