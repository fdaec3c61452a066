/*
 * Context helpers for building themed alert dialogs and for finding the Activity behind a context.
 * Both dialog functions start from createAlertDialogBuilder, show the dialog, and then style its
 * buttons once it is shown.
 */
package com.evvavel.sdk.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.appcompat.app.AlertDialog
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.Themes

fun Context.showSingleButtonDialog(title: String, message: String, positiveButtonLabel: String, dialogAction: (() -> Unit)? = null) {
    val builder = createAlertDialogBuilder(title, message)
    builder.setPositiveButton(positiveButtonLabel
    ) { _, _ -> dialogAction?.invoke() }
    // Cancelling with back or an outside touch runs the same action as the button, so the action
    // runs whichever way the dialog closes.
    builder.setOnCancelListener { dialogAction?.invoke() }
    builder.setCancelable(true)
    val dialog = builder.show()
    Themes.stylizeDialogButtons(dialog)
}

fun Context.showTwoButtonsDialog(title: String, message: String, positiveButtonLabel: String, negativeButtonLabel: String, cancelable: Boolean = true, onPositive: () -> Unit, onNegative: () -> Unit) {
    val builder = createAlertDialogBuilder(title, message)
    builder.setPositiveButton(positiveButtonLabel) { _, _ ->
        onPositive()
    }
    builder.setNegativeButton(negativeButtonLabel) { _, _ ->
        onNegative()
    }
    builder.setCancelable(cancelable)
    // A cancel counts as the negative choice only when the dialog can be cancelled.
    if (cancelable) {
        builder.setOnCancelListener { onNegative() }
    }
    val dialog = builder.show()
    Themes.stylizeDialogButtons(dialog)
}

fun Context.createAlertDialogBuilder(title: String, message: String): AlertDialog.Builder {
    // The custom style is used only on API 21 and later; older versions get the default theme.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        AlertDialog.Builder(this, R.style.ExitAlertDialogStyle)
    else
        AlertDialog.Builder(this)
    builder.setTitle(title)
            .setMessage(message)
    return builder
}

fun Context.getActivity(): Activity? {
    var context: Context? = this
    // Follows baseContext links until it finds an Activity, and returns null once the chain
    // reaches a context that is not a wrapper.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}
