/*
 * Forgot-password screen: the user types an email, the activity trims and checks it, and only a
 * non-empty, well-formed address reaches EvvavelForgotPasswordViewModel.resetPassword. The view
 * model drives the screen back through four LiveData streams: a progress flag that toggles the
 * overlay, and success, failure and network-error events that each open a dialog. Success leads to
 * the welcome screen in a fresh task, and a network error offers a retry that reruns the same
 * validation.
 */
package com.evvavel

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.evvavel.databinding.AcitivtyEvvavelForgotPasswordBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.viewmodel.EvvavelForgotPasswordViewModel

class EvvavelForgotPasswordActivity : EvvavelBaseActivity() {

    private lateinit var binding: AcitivtyEvvavelForgotPasswordBinding
    private lateinit var viewModel: EvvavelForgotPasswordViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AcitivtyEvvavelForgotPasswordBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.emailForgotLayout.hint = Localization.getString("EMAIL_ONLY")
        binding.requestPasswordButton.text = Localization.getString("CONTINUE")

        // The button follows the raw text, so whitespace alone enables it; the click handler then
        // trims and reports the field as required.
        binding.emailForgotField.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                binding.requestPasswordButton.isEnabled = charSequence.isNotEmpty()
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })

        // Handles IME_ACTION_UNSPECIFIED, which has the same value as IME_NULL from a hardware
        // Enter, and DONE; returning true consumes them, while any other action returns false for
        // default handling.
        binding.emailForgotField.setOnEditorActionListener(TextView.OnEditorActionListener{
                v: TextView, actionId: Int, _: KeyEvent? ->

            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(this)
                onRequestPasswordClick(null)
                return@OnEditorActionListener true
            }

            false
        })

        binding.tvInputHeader.text = Localization.getString("FORGOT_PASSWORD_TITLE")
        binding.backToLoginTextView.text = Localization.getString("GO_BACK_TO_LOGIN")

        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")
        binding.evvavelToolbar.setLogo(R.drawable.evvavel_logo)

        // Scoped to this activity, so the same view model instance outlives configuration changes
        // such as rotation.
        viewModel = ViewModelProvider(this).get(EvvavelForgotPasswordViewModel::class.java)

        // Observers are bound to this activity's lifecycle, so events arrive only while it is at
        // least started.
        viewModel.progressBarVisible.observe(this) {
            if (it) showWait() else removeWait()
        }

        // The emitted value is ignored; each emission opens the dialog.
        viewModel.onResetPasswordSuccess.observe(this) { onResetPasswordSuccess() }

        viewModel.onResetPasswordFail.observe(this) { onResetPasswordFail() }

        viewModel.onNetworkError.observe(this) { onNetworkError() }

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeTextColor(binding.backToLoginTextView)

        Themes.stylizeLoginTextInput(binding.emailForgotLayout, binding.emailForgotField)

        Themes.stylizeLoginButtonFilled(binding.requestPasswordButton)

        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    /**
     * The view argument is unused, which lets the editor action and the retry button pass null.
     */
    fun onRequestPasswordClick(view: View?) {
        // Cleared first so an error from an earlier attempt does not stay visible after input is
        // corrected.
        binding.emailForgotLayout.error = null

        val email = binding.emailForgotField.text.toString().trim { it <= ' ' }

        // Hide keyboard
        KeyboardUtils.hideKeyboard(this)

        // Empty is checked before format so the user sees the more specific message; each failure
        // returns without calling the view model.
        if (email.isEmpty()) {
            binding.emailForgotLayout.error = Localization.getString("CREATE_ACCOUNT_ERROR_FIELD_REQUIRED")
            return
        }

        if (!LibUtils.validateEmail(email)) {
            binding.emailForgotLayout.error = Localization.getString("CREATE_ACCOUNT_EMAIL_ERROR")
            return
        }

        viewModel.resetPassword(email)
    }

    fun onBackToLogin(view: View) {
        navigateUp()
    }

    private fun showWait() {
        binding.progressBar.root.visibility = View.VISIBLE
    }

    private fun removeWait() {
        binding.progressBar.root.visibility = View.GONE
    }

    /**
     * Retry calls onRequestPasswordClick again, which rereads the field, so an edited address is
     * used; Cancel, Back and tapping outside simply dismiss.
     */
    private fun onNetworkError() {
        val title = Localization.getString("CONNECTION_ERROR")
        val msg = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val retry = Localization.getString("RETRY")
        val cancel = Localization.getString("CANCEL")

        val builder = this.createAlertDialogBuilder(title, msg)

        builder.setPositiveButton(retry) { _: DialogInterface, _: Int ->
            onRequestPasswordClick(null)
        }

        builder.setNegativeButton(cancel) { _: DialogInterface, _: Int -> }

        builder.setCancelable(true)
        builder.setOnCancelListener { }

        val dialog = builder.show()
        // Styled after show() because an AlertDialog's buttons do not exist before it is shown.
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * No callback is passed, so the user stays on this screen to correct the address.
     */
    private fun onResetPasswordFail() {
        this.showSingleButtonDialog(
            Localization.getString("CREATE_ACCOUNT_EMAIL_ERROR"),
            Localization.getString("EMAILNOTFOUNDMODALMESSAGE"),
            Localization.getString("OK")
        )
    }

    /**
     * Leaves the screen only once the user taps the button, not when the event arrives.
     */
    private fun onResetPasswordSuccess() {
        this.showSingleButtonDialog(
            Localization.getString("EMAILSENTMODALTITLE"),
            Localization.getString("EMAILSENTMODALMESSAGE"),
            Localization.getString("OK")
        ) {
            openWelcomeScreen()
        }
    }

    internal fun openWelcomeScreen() {
        val intent = Intent(this, EvvavelWelcomeActivity::class.java)

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With NEW_TASK, CLEAR_TASK empties the whole task, so the welcome screen becomes its only
        // activity and Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

        startActivityAnimated(intent)
        // Finishes explicitly as well, so this screen also ends with the transition.
        finish()
    }
}
