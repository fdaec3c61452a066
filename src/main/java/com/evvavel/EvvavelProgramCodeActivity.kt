/*
 * Asks the user for a program code, has the view model check it, and opens the registration screen
 * when the check succeeds. Each text change shows or hides the continue button and clears the red
 * outline once the input is non-blank. Continue, or the keyboard's Enter or Next action, removes
 * all whitespace and sends the code to the view model. The result comes back through four observed
 * streams for progress, success, failure and network error. A network error offers a retry that
 * runs the same continue path again.
 */
package com.evvavel

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.ViewModelProvider
import com.evvavel.databinding.ActivityEvvavelProgramCodeBinding
import com.evvavel.extensions.startShakeAnimation
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.viewmodel.EvvavelProgramCodeViewModel

class EvvavelProgramCodeActivity : EvvavelBaseActivity() {

    private lateinit var binding: ActivityEvvavelProgramCodeBinding
    private lateinit var viewModel: EvvavelProgramCodeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEvvavelProgramCodeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.title = Localization.getString("PROGRAM_CODE_TITLE")
        binding.programCodeField.hint = Localization.getString("PROGRAM_CODE_TITLE")
        binding.programCodeTitleText.text = Localization.getString("ENTER_PROGRAM_CODE")
        binding.useDefaultCodeText.text = Localization.getString("I_DONT_HAVE_CODE")
        binding.continueButton.text = Localization.getString("NEXT")
        // Starts hidden; only the text listener shows it, once the input has a non-whitespace
        // character.
        binding.continueButton.visibility = View.INVISIBLE
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")

        binding.programCodeField.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Valid input clears any red outline from a failed attempt. Invalid input only
                // hides the button, so an existing error outline stays until the text becomes
                // valid.
                binding.continueButton.visibility = if (isValid()) {
                    hideError()
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

                // Uses the raw text rather than isValid, so a field holding only spaces is
                // centered while the button stays hidden.
                if (s.isNotEmpty()) {
                    binding.programCodeField.gravity = Gravity.CENTER
                } else {
                    binding.programCodeField.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        binding.programCodeField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_NEXT) {
                onContinue(null)
                true
            } else {
                false
            }
        }

        // Tapping anywhere in the container, not only the field itself, opens the keyboard on the
        // field.
        binding.programCodeFieldContainer.setOnClickListener {
            KeyboardUtils.showKeyboard(this, binding.programCodeField)
        }

        viewModel = ViewModelProvider(this)[EvvavelProgramCodeViewModel::class.java]

        // Drives the overlay for both typed codes and the default-code path.
        viewModel.progressBarVisible.observe(this) {
            if (it) showWait() else removeWait()
        }

        viewModel.onProgramCodeSuccess.observe(this) {
            onProgramCodeSuccess(it)
        }

        // The emitted value is ignored; a failed code only gets the outline and shake, with no
        // message.
        viewModel.onProgramCodeFail.observe(this) {
            onProgramCodeFail()
        }

        viewModel.onNetworkError.observe(this) {
            onNetworkError()
        }

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeTextColor(binding.useDefaultCodeText)
        Themes.stylizeLoginTextInputRoundOutline(binding.programCodeFieldContainer, binding.programCodeField)
        Themes.stylizeLoginButtonFilled(binding.continueButton)
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    private fun isValid(): Boolean {
        // Whitespace anywhere is discarded, so " a b " counts as valid and "   " does not.
        return binding.programCodeField.text.toString().replace("\\s+".toRegex(), "").isNotEmpty()
    }

    private fun showError() {
        Themes.stylizeLoginTextInputRoundOutline(binding.programCodeFieldContainer, binding.programCodeField, true)
        binding.programCodeFieldContainer.startShakeAnimation(this)
    }

    private fun hideError() {
        Themes.stylizeLoginTextInputRoundOutline(binding.programCodeFieldContainer, binding.programCodeField, false)
    }

    fun onContinue(@Suppress("UNUSED_PARAMETER") view: View?) {
        if (isValid()) {
            // Same regex as isValid, so "AB 12" is sent as "AB12".
            val programCode = binding.programCodeField.text.toString().replace("\\s+".toRegex(), "")
            viewModel.verifyProgramCode(programCode)
            KeyboardUtils.hideKeyboard(this)
        } else {
            showError()
        }
    }

    /**
     * Skips the field and validation entirely; its result arrives through the same observers as a
     * typed code.
     */
    fun onNoProgramCodeClick(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.useDefaultProgramCode()
    }

    private fun showWait() {
        binding.progressBar.root.visibility = View.VISIBLE
    }

    private fun removeWait() {
        binding.progressBar.root.visibility = View.GONE
    }

    private fun onNetworkError() {
        val alert = createAlertDialogBuilder(
            Localization.getString("CONNECTION_ERROR"),
            Localization.getString("ERROR_COMMUNICATING_SERVER")
        )
        // Retry reads the field again, so whatever the field holds when Retry is tapped is what
        // gets resent.
        alert.setPositiveButton(Localization.getString("RETRY")) { _, _ ->
            onContinue(null)
        }
        // Cancel, like back or an outside tap, only dismisses and leaves the field as it was.
        alert.setNegativeButton(Localization.getString("CANCEL")) { _, _ -> }
        alert.setCancelable(true)
        alert.setOnCancelListener { }
        val dialog = alert.show()
        // Styled after show, once the dialog's buttons exist.
        Themes.stylizeDialogButtons(dialog)
    }

    private fun onProgramCodeSuccess(programCode: String) {
        val intent = Intent(this, EvvavelRegistrationActivity::class.java)
        // The code returned by the view model, not the field text, is handed on under the
        // registration screen's key.
        intent.putExtra(EvvavelRegistrationActivity.PROGRAM_CODE_EXTRA, programCode)
        startActivityAnimated(intent)
    }

    private fun onProgramCodeFail() {
        showError()
    }
}
