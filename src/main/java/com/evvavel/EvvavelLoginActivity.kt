/*
 * Drives the sign-in screen, with the view model holding login state and this activity only
 * reflecting it. Typing in either field re-sends both values to the view model, which publishes
 * whether sign-in is allowed, progress, error text and one-off network-error and navigation events
 * that the observers in onCreate turn into UI changes. Credentials may arrive as intent extras or
 * as query parameters of a viewed link, and prefill the form before an automatic sign-in attempt.
 * A successful login saves the typed username, opens the assessments screen and closes this one.
 */
package com.evvavel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.evvavel.databinding.ActivityEvvavelLoginBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.viewmodel.LoginViewModel

class EvvavelLoginActivity : EvvavelBaseActivity() {

    private lateinit var binding: ActivityEvvavelLoginBinding

    private lateinit var viewModel: LoginViewModel

    /**
     * Both fields share this watcher, and it always sends the current text of both, so the view
     * model judges the pair as a whole and not just the field that changed.
     */
    private val textNotEmptyWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // The view model must already be assigned when this runs, so any text change before
            // the ViewModel setup step below would fail on the uninitialized property.
            viewModel.loginDataChanged(binding.emailField.text.toString(), binding.passwordField.text.toString())
        }
        override fun afterTextChanged(editable: Editable) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEvvavelLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.setLogo(R.drawable.evvavel_logo)

        // Localize texts
        binding.continueButton.setText(Localization.getString("SIGN_IN"))
        binding.emailField.addTextChangedListener(textNotEmptyWatcher)
        // Moves focus from email to password on the keyboard's Next action; any other action
        // returns false and gets the default handling.
        binding.emailField.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                binding.passwordField.requestFocus()
                return@setOnEditorActionListener true
            }
            false
        }

        binding.emailLayout.setHint(Localization.getString("EMAIL_ONLY"))
        binding.passwordField.addTextChangedListener(textNotEmptyWatcher)
        binding.passwordField.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->

            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                tryToLogin()
                return@setOnEditorActionListener true
            }
            false
        }

        binding.passwordLayout.setHint(Localization.getString("PASSWORD"))
        binding.tvWelcomePlease.setText(Localization.getString("USE_CREDENTIALS_FROM_YOUR_PROVIDER"))
        binding.tvCreateAccount.setText(Localization.getString("CREATE_ACCOUNT"))
        binding.tvForgotPassword.setText(Localization.getString("FORGOT_PASSWORD"))
        binding.includedFooter.poweredBy.setText(Localization.getString("POWERED_BY"))

        // Setup ViewModel
        viewModel = ViewModelProvider(this)[LoginViewModel::class.java]
        // Observers are bound to this activity's lifecycle, so they only deliver while it is at
        // least started.
        viewModel.progressBarVisible.observe(this) { visible ->
            if (visible) showProgressCircleIndicator() else hideProgressCircleIndicator()
        }
        viewModel.canSignIn.observe(this) { enabled ->
            binding.continueButton.isEnabled = enabled
        }
        viewModel.errorMessage.observe(this) { error ->
            if (error.isNotEmpty()) {
                showErrorMessage(error)
            } else {
                hideErrorMessage()
            }
        }
        viewModel.onNetworkError.observe(this) { showConnectionDialog() }
        viewModel.onNavigateToAssessments.observe(this) { startAssessmentAfterLogin() }

        // Get credentials from intent
        var username = intent.getStringExtra(LibUtils.USER_LOGIN) ?: ""
        var password = intent.getStringExtra(LibUtils.USER_PASSWORD) ?: ""

        // For a viewed link, the query parameters replace any extras, and a missing parameter
        // becomes an empty string.
        if (Intent.ACTION_VIEW == intent.action) {
            // Get intent, action and parameters
            val data: Uri = intent.data!!
            // Get parameters:
            username = data.getQueryParameter("username") ?: ""
            password = data.getQueryParameter("password") ?: ""
        }

        // Fields are filled only when both values are present. Setting the text fires the watcher,
        // which then asks the view model to re-check whether sign-in is allowed; this is why it
        // comes after the view model is created.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            binding.emailField.setText(username)
            binding.passwordField.setText(password)
        }
        // A link's credentials only fill in the form: they sign in when the user presses Continue.
        if (Intent.ACTION_VIEW == intent.action) viewModel.tryAutoLogin("", "") else viewModel.tryAutoLogin(username, password)

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeLoginTextInput(binding.emailLayout, binding.emailField)
        Themes.stylizeLoginTextInput(binding.passwordLayout, binding.passwordField)

        Themes.stylizeLoginButtonFilled(binding.continueButton)

        Themes.stylizeTextColor(binding.tvCreateAccount)
        Themes.stylizeTextColor(binding.tvForgotPassword)
        Themes.stylizeImageViewTint(binding.imageCircle)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returning here from the account or password screens.
        removeRegistrationDataFromLocalStorage()
    }

    private fun showProgressCircleIndicator() {
        // INVISIBLE rather than GONE keeps the form's space reserved, so the layout does not jump
        // when the spinner swaps in.
        binding.mainContainer.visibility = View.INVISIBLE
        binding.imageCircle.visibility = View.VISIBLE
        binding.imageCircle.startHeartBeatAnimation()
    }

    private fun hideProgressCircleIndicator() {
        binding.mainContainer.visibility = View.VISIBLE
        binding.imageCircle.visibility = View.INVISIBLE
        binding.imageCircle.stopAllAnimations()
    }

    private fun tryToLogin() {
        // A null value, before the view model has published anything, counts as not allowed, so
        // nothing is sent.
        if (viewModel.canSignIn.value == true) {
            KeyboardUtils.hideKeyboard(this)
            val email = binding.emailField.text.toString()
            val password = binding.passwordField.text.toString()
            viewModel.login(email, password)
        }
    }

    /**
     * The view argument is not used; every entry point goes through tryToLogin and its canSignIn
     * check.
     */
    fun onSignInClick(view: View) {
        tryToLogin()
    }

    fun onCreateAccountClick(view: View) {
        val programCodeIntent = Intent(this, EvvavelProgramCodeActivity::class.java)
        startActivityAnimated(programCodeIntent)
    }

    fun onForgetPasswordClick(view: View) {
        val passwordIntent = Intent(this, EvvavelForgotPasswordActivity::class.java)
        startActivityAnimated(passwordIntent)
    }

    private fun startAssessmentAfterLogin() {
        val username = binding.emailField.text.toString()
        // Only a non-empty username is saved, so an empty field never overwrites a stored name.
        if (username.isNotEmpty()) LibUtils.saveUserName(username)
        val intent = Intent(this, EvvavelAssessmentsActivity::class.java)
        // finish() removes this screen, so going back from assessments does not return to the
        // login form.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityNoAnimation(intent)
        finish()
    }

    /**
     * Shows a connection error dialog offering to retry the login
     */
    private fun showConnectionDialog() {
        val title = Localization.getString("CONNECTION_ERROR")
        val message = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val retryText = Localization.getString("RETRY")
        val cancelText = Localization.getString("CANCEL")

        val builder = createAlertDialogBuilder(title, message)
        // Retry reuses whatever is in the fields now, and still only fires when sign-in is
        // allowed.
        builder.setPositiveButton(retryText) { _, _ -> tryToLogin() }
        builder.setNegativeButton(cancelText) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { /** No Actions needed */ }

        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    private fun showErrorMessage(message: CharSequence?) {
        binding.errorMessageContainer.errorMessageText.text = message
        binding.errorMessageContainer.root.visibility = View.VISIBLE
        // Focuses the email field and raises the keyboard, so the user can correct input right
        // away.
        KeyboardUtils.showKeyboard(this, binding.emailField)
    }

    private fun hideErrorMessage() {
        // INVISIBLE keeps the banner's space in the layout, matching how the progress swap handles
        // it.
        binding.errorMessageContainer.root.visibility = View.INVISIBLE
    }
}
