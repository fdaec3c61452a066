package com.evvavel.sdk.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import com.evvavel.sdk.R
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes

/**
 * The Evvavel base activity.
 * All useful functionality of the project will be at this class in order to maintain the proper functionality of all project's screens.
 *
 */
open class EvvavelBaseActivity : AppCompatActivity() {

    /**
     * Companion object
     */
    companion object {
        const val FIELD_FIRST_NAME = "com.intetics.evvavel.senselylibrary.FIELD_FIRST_NAME"
        const val FIELD_LAST_NAME = "com.intetics.evvavel.senselylibrary.FIELD_LAST_NAME"
        const val FIELD_DOB = "com.intetics.evvavel.senselylibrary.FIELD_DOB"
        const val FIELD_GENDER = "com.intetics.evvavel.senselylibrary.FIELD_GENDER"
        const val FIELD_EMAIL = "com.intetics.evvavel.senselylibrary.FIELD_EMAIL"
        const val FIELD_PHONE = "com.intetics.evvavel.senselylibrary.FIELD_PHONE"
        const val FIELD_MRN = "com.intetics.evvavel.senselylibrary.FIELD_MRN"
        const val FIELD_VERIFY_MRN = "com.intetics.evvavel.senselylibrary.FIELD_VERIFY_MRN"
        const val FIELD_PASSWORD = "com.intetics.evvavel.senselylibrary.FIELD_PASSWORD"
        const val FIELD_VERIFY_PASSWORD = "com.intetics.evvavel.senselylibrary.FIELD_VERIFY_PASSWORD"
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Themes.primaryColor

        // We don't want the keyboard to open automatically when page changes (if the activity is containing EditText views)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Hide the keyboard after click and remove the focus from inputs on click to another place at the screen (so the keyboard will be closed)
        val activity = this
        window.decorView.findViewById<View>(android.R.id.content).setOnTouchListener { _: View?, _: MotionEvent? ->
            activity.removeInputFocusAndHideKeyboard()
            false
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (Localization.updateRequired) LibUtils.triggerRebirth() // When the locale changes, restart the app so it reinitiate everything with the new locale
    }

    /**
     * Removing the all logged in registration's user data
     *
     */
    protected fun removeRegistrationDataFromLocalStorage() {
        LibUtils.removeStringFromLocalStorage(FIELD_FIRST_NAME)
        LibUtils.removeStringFromLocalStorage(FIELD_LAST_NAME)
        LibUtils.removeStringFromLocalStorage(FIELD_DOB)
        LibUtils.removeStringFromLocalStorage(FIELD_GENDER)
        LibUtils.removeStringFromLocalStorage(FIELD_EMAIL)
        LibUtils.removeStringFromLocalStorage(FIELD_PHONE)
        LibUtils.removeStringFromLocalStorage(FIELD_MRN)
        LibUtils.removeStringFromLocalStorage(FIELD_VERIFY_MRN)
        LibUtils.removeStringFromLocalStorage(FIELD_PASSWORD)
        LibUtils.removeStringFromLocalStorage(FIELD_VERIFY_PASSWORD)
    }

    /**
     * Hiding the keyboard and clearing the focus of the currently focused input
     *
     */
    protected fun removeInputFocusAndHideKeyboard() {
        KeyboardUtils.hideKeyboard(this)
        currentFocus?.clearFocus()
    }

    // region Navigation & Actions ----------------------------------------------------------------------------------------------------------------------------------------------------------------

    override fun onBackPressed() {
        super.onBackPressed()

        applyActivityAnimationBackward()
    }
    open override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home) {
            navigateUp()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Go back to the last activity
     *
     */
    fun navigateUp() {
        NavUtils.navigateUpTo(this, intent)
        applyActivityAnimationBackward()
    }

    /**
     * Go back to a given activity
     *
     * @param destination the destination activity
     */
    fun navigateUpTo(destination: Class<*>) {
        NavUtils.navigateUpTo(this, Intent(this, destination))
        applyActivityAnimationBackward()
    }

    /**
     * Start a new activity with screen slide animation from right to left
     *
     * @param intent which Intent will be fired
     */
    fun startActivityAnimated(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        applyActivityAnimationForward()
    }

    /**
     * Start a new activity with screen slide animation from right to left,
     * but make the activity return value
     *
     * @param intent which Intent will be fired
     */
    fun startActivityAnimatedForResult(intent: Intent, requestCode: Int) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivityForResult(intent, requestCode)
        applyActivityAnimationForward()
    }

    /**
     * Start a new activity from the current activity but without animation
     *
     * @param intent which Intent will be fired
     */
    fun startActivityNoAnimation(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    /**
     * Closing the current activity with animation and then go back to the next activity on the "stack" with animation
     *
     */
    open fun finishActivityAnimated() {
        finish()
        applyActivityAnimationBackward()
    }

    /**
     * Applying the animation of the next activity on the "stack" of the app.
     *
     */
    private fun applyActivityAnimationForward() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left)
    }

    /**
     * Applying the animation of the last activity on the "stack" of the app.
     *
     */
    private fun applyActivityAnimationBackward() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }
    // endregion ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

}
