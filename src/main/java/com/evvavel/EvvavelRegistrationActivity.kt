/*
 * Drives the account sign-up screen: each input field forwards its text to
 * EvvavelRegistrationViewModel, and LiveData observers apply the model's visibility, error,
 * progress and result updates to the matching TextInputLayout or dialog. The sign-up configuration
 * is read as JSON from local storage and handed to the view model. The view model is initialised
 * only after onCreate has wired every listener, and the saved values are restored after that.
 * Non-password values are written back to local storage whenever a field loses focus or a dialog
 * choice is made, so a reopened screen can restore them. On success the user is sent to login with
 * the new credentials.
 */
package com.evvavel

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.evvavel.databinding.ActivityEvvavelRegistrationBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.model.signup.SignUpData
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelTextUtils
import com.evvavel.sdk.utils.Themes
import com.evvavel.ui.TextFileViewerActivity
import com.evvavel.viewmodel.EvvavelRegistrationViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

class EvvavelRegistrationActivity : EvvavelBaseActivity() {

    /**
     * PROGRAM_CODE_EXTRA is the Intent extra key that onCreate reads the program code from.
     * CLICK_TIME_INTERVAL is the debounce window in milliseconds used by tryToRegister.
     */
    companion object {
        const val PROGRAM_CODE_EXTRA = "com.intetics.evvavel.senselylibrary.PROGRAM_CODE_EXTRA"
        private const val CLICK_TIME_INTERVAL: Long = 1000
    }

    private lateinit var binding: ActivityEvvavelRegistrationBinding

    private lateinit var datePickerView: DatePicker
    private lateinit var datePickerDialog: AlertDialog
    /**
     * The last confirmed or restored date of birth, with a zero-based month as DatePicker uses it.
     * All three at zero means no date has been picked yet.
     */
    private var selectedYear: Int = 0
    private var selectedMonth: Int = 0
    private var selectedDay: Int = 0

    private lateinit var signUpData: SignUpData
    private lateinit var programCode: String

    private lateinit var viewModel: EvvavelRegistrationViewModel
    /**
     * Starts at the creation time, not zero, so a submit within the first second after the
     * activity is created is also debounced away.
     */
    private var mLastClickTime: Long = System.currentTimeMillis()

    /**
     * Maps the view model's field ids to their layouts so observers can show or hide a field and
     * set its error by id.
     */
    private val allFieldsLayouts = HashMap<String, TextInputLayout>()

    /**
     * Styled link span for the terms word inside the agreement text. It shows the terms in
     * TextFileViewerActivity either from the bundled file or from inline text.
     */
    private val nhsTermsClickSpan = object : ClickableSpan() {
        open override fun onClick(widget: View) {
            // A null or empty termsConditions falls back to the bundled "terms_evvavel.txt".
            // Otherwise the text is passed inline and no file path is sent.
            val termsConditions = signUpData.termsConditions
            val title =
                Localization.getString("TERMS")

            if (termsConditions.isNullOrEmpty())
                openFileViewerActivity("terms_evvavel.txt", "", title)
            else
                openFileViewerActivity("", termsConditions, title)
        }

        // Drops the default link underline and tints the link with the theme's primary colour so
        // it matches the rest of the screen.
        open override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.color = Themes.primaryColor
        }
    }
    /**
     * Link span for the privacy-policy word. It opens a fixed web page in WebViewActivity under
     * the localised title.
     */
    private val nhsPrivacyClickSpan = object : ClickableSpan() {
        open override fun onClick(widget: View) {
            val title =
                Localization.getString("PRIVACY_POLICY")
            WebViewActivity.start(
                this@EvvavelRegistrationActivity,
                "http://www.company.example/privacypolicy.html",
                title
            )
        }

        open override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
            ds.color = Themes.primaryColor
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEvvavelRegistrationBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // A missing extra becomes an empty string, so programCode is always initialised before
        // initialize() receives it.
        programCode = intent.getStringExtra(PROGRAM_CODE_EXTRA) ?: ""

        // The sign-up configuration comes from local storage as JSON. Its signUpFields list
        // decides the password submit field and where "next" goes after the last name, and
        // termsConditions decides what the terms link shows.
        val signUpDataJson = LibUtils.readStringFromLocalStorage("JSON_SIGNUP_DATA_KEY")
        signUpData = Gson().fromJson(signUpDataJson, SignUpData::class.java)

        binding.evvavelToolbar.title = Localization.getString("CREATE_ACCOUNT")
        binding.firstNameLayout.hint = Localization.getString("FIRST_NAME_HINT")
        binding.lastNameLayout.hint = Localization.getString("LAST_NAME_HINT")
        binding.dobLayout.hint = Localization.getString("DOB")
        binding.genderLayout.hint =
            Localization.getString("GENDER")
        binding.emailLayout.hint = Localization.getString("EMAIL_ONLY")
        binding.phoneLayout.hint = Localization.getString("TELEPHONE_NUMBER")
        binding.MRNLayout.hint = Localization.getString("MR_HINT")
        binding.verifyMRNLayout.hint = Localization.getString("MR_HINT_RE")
        binding.passwordLayout.hint = Localization.getString("PASSWORD")
        binding.verifyPasswordLayout.hint = Localization.getString("PROMPT_VERIFY_PASSWORD")

        binding.firstNameField.imeOptions = EditorInfo.IME_ACTION_NEXT
        binding.MRNField.imeOptions = EditorInfo.IME_ACTION_NEXT
        binding.verifyMRNField.imeOptions = EditorInfo.IME_ACTION_NEXT
        binding.emailField.imeOptions = EditorInfo.IME_ACTION_NEXT
        binding.phoneField.imeOptions = EditorInfo.IME_ACTION_NEXT

        binding.registrationButton.text = Localization.getString("AGREE")
        binding.cancelButton.text = Localization.getString("CANCEL")
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")
        binding.signUpAgreementTextShort.text = Localization.getString("TERMS_FULL")

        val privacy = Localization.getString("PRIVACY_POLICY")
        val terms = Localization.getString("TERMS")

        // Turns the localised terms and privacy words inside the agreement text into clickable
        // spans. The two arrays are matched by position, word to span.
        EvvavelTextUtils.makeLinks(
            binding.signUpAgreementTextShort,
            arrayOf(terms, privacy),
            arrayOf<ClickableSpan>(nhsTermsClickSpan, nhsPrivacyClickSpan)
        )

        // The id map must be filled before the view model can emit updates, and the listeners must
        // be attached before any text is set, so restored values reach the view model.
        fillAllLayoutMap()
        setupDOBView()
        setupGenderView()
        setupPasswordViews()
        setupLastNameView()
        setValidationListeners()

        viewModel = ViewModelProvider(this).get(EvvavelRegistrationViewModel::class.java)
        // The submit button is enabled only while the view model reports the whole form valid.
        // tryToRegister checks the same flag again.
        viewModel.isEntireFormValid.observe(this@EvvavelRegistrationActivity, {
            binding.registrationButton.isEnabled = it
        })
        viewModel.progressBarVisible.observe(this@EvvavelRegistrationActivity, {
            if (it)
                showProgressBar()
            else
                removeProgressBar()
        })
        viewModel.onNetworkError.observe(this@EvvavelRegistrationActivity, {
            showConnectionDialog()
        })
        // Ids missing from allFieldsLayouts give a null layout, so that update is silently
        // skipped.
        viewModel.inputFieldVisibility.observe(this@EvvavelRegistrationActivity, {
            val layout = allFieldsLayouts[it.id]
            layout?.visibility = if (it.visible) View.VISIBLE else View.GONE
        })
        // An empty message clears the layout's error, and a non-empty one shows it under the
        // field.
        viewModel.inputFieldValidation.observe(this@EvvavelRegistrationActivity, {
            val layout = allFieldsLayouts[it.id]
            layout?.error = if (it.errorMessage!!.isNotEmpty()) it.errorMessage else null
        })
        viewModel.onRegistrationFailed.observe(this@EvvavelRegistrationActivity, Observer {
            onRegistrationFailed(it)
        })
        viewModel.onRegistrationSuccess.observe(this@EvvavelRegistrationActivity, Observer {
            onRegistrationSuccess()
        })

        // Posted to the main looper, so this runs after onCreate returns. initialize() comes first
        // because restoring text fires the text watchers, which call setFieldText on the view
        // model.
        Handler(mainLooper).post {
            viewModel.initialize(signUpData, programCode)
            applySavedRegistrationData()
        }

        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeLoginTextInput(binding.firstNameLayout, binding.firstNameField)
        Themes.stylizeLoginTextInput(binding.lastNameLayout, binding.lastNameField)
        Themes.stylizeLoginTextInput(binding.dobLayout, binding.dobField)
        Themes.stylizeLoginTextInput(binding.genderLayout, binding.genderField)
        Themes.stylizeLoginTextInput(binding.emailLayout, binding.emailField)
        Themes.stylizeLoginTextInput(binding.phoneLayout, binding.phoneField)
        Themes.stylizeLoginTextInput(binding.MRNLayout, binding.MRNField)
        Themes.stylizeLoginTextInput(binding.verifyMRNLayout, binding.verifyMRNField)
        Themes.stylizeLoginTextInput(binding.passwordLayout, binding.passwordField)
        Themes.stylizeLoginTextInput(binding.verifyPasswordLayout, binding.verifyPasswordField)
        Themes.stylizeLoginButtonFilled(binding.registrationButton)
        Themes.stylizeLoginButtonOutline(binding.cancelButton)
        Themes.stylizeCircularProgressBar(binding.progressBar.progressCircular)
    }

    /**
     * Pushes every text change of one field to the view model under that field's id, so the model
     * always holds the current text.
     */
    private inner class FormFieldTextWatcher(val inputFieldId: String) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            viewModel.setFieldText(inputFieldId, s.toString())
        }
    }

    /**
     * Wraps any listener that was already on the field so it keeps running. Losing focus validates
     * only this field and saves the current form.
     */
    private inner class FormFieldFocusChangeListener(
        val inputFieldId: String,
        val existingListener: View.OnFocusChangeListener?
    ) : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            existingListener?.onFocusChange(v, hasFocus)
            if (!hasFocus) {
                viewModel.validateFormField(inputFieldId)
                saveCreateAccountDataToLocalStorage()
            }
        }
    }

    private fun setupPasswordViews() {
        // Null signUpFields makes the result null, which the check below treats the same as false.
        val hasSeparatePasswordVerificationField = signUpData.signUpFields?.map {
            it.fieldID
        }?.contains("passwordverify")

        // With a separate verify field, the keyboard's Done or Enter on that field submits;
        // otherwise it submits from the password field. Returning true consumes the action.
        if (hasSeparatePasswordVerificationField != null && hasSeparatePasswordVerificationField) {
            binding.verifyPasswordField.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    tryToRegister()
                    return@OnEditorActionListener true
                }
                return@OnEditorActionListener false
            })

        } else {
            binding.passwordField.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    tryToRegister()
                    return@OnEditorActionListener true
                }
                return@OnEditorActionListener false
            })
        }
    }

    /**
     * "Next" on the last name opens the date-of-birth dialog if the configuration has a "dob"
     * field, otherwise the gender dialog if it has "gender".
     */
    private fun setupLastNameView() {
        binding.lastNameField.imeOptions = EditorInfo.IME_ACTION_NEXT
        binding.lastNameField.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_NULL) {

                // Without a field list there is nothing to decide, so the action falls through to
                // default handling.
                val inputFields = signUpData.signUpFields ?: return@OnEditorActionListener false
                val inputFieldIds = inputFields.map {
                    it.fieldID
                }

                if (inputFieldIds.contains("dob")) {
                    showDOBDialog()
                    return@OnEditorActionListener true
                } else if (inputFieldIds.contains("gender")) {
                    showGenderDialog()
                    return@OnEditorActionListener true
                }
            }
            // Returning false lets the system handle the action, for example moving focus to the
            // next field.
            return@OnEditorActionListener false
        })
    }

    /**
     * Gender is picked only from a dialog: the cursor is hidden, the soft keyboard is disabled and
     * a tap opens the choices.
     */
    private fun setupGenderView() {
        binding.genderField.isCursorVisible = false
        binding.genderField.setOnClickListener {
            showGenderDialog()
        }
        KeyboardUtils.disableSoftInput(binding.genderField)
    }

    /**
     * Builds the date-of-birth dialog once and reuses it. The dob field, like gender, is filled
     * only through the dialog.
     */
    private fun setupDOBView() {
        val inflater = LayoutInflater.from(this)
        datePickerView = inflater.inflate(R.layout.date_picker_spinner_style, null) as DatePicker

        // Starts the picker in the year set in code while keeping today's month and day.
        val calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1980);
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        datePickerView.updateDate(year, month, day)

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(datePickerView)
            .setTitle(Localization.getString("DOB"))
        // Confirming stores the picked date, writes it as yyyy-MM-dd (which fires the dob text
        // watcher), then validates the field and saves the form. Cancel leaves everything
        // unchanged.
        dialogBuilder.setPositiveButton(Localization.getString("OK")) { dialog, which ->
            dialog.cancel()

            selectedYear = datePickerView.year
            selectedMonth = datePickerView.month
            selectedDay = datePickerView.dayOfMonth

            // Calendar and DatePicker months are both zero-based, so the picker's values go into
            // cal.set unchanged.
            val format = SimpleDateFormat("yyyy-MM-dd")
            val cal = Calendar.getInstance()
            cal.set(selectedYear, selectedMonth, selectedDay)
            val selectedDate = format.format(cal.time)
            binding.dobField.setText(selectedDate)
            viewModel.validateFormField("dob")
            saveCreateAccountDataToLocalStorage()
        }
        dialogBuilder.setNegativeButton(Localization.getString("CANCEL")) { dialog, which ->
            dialog.cancel()
        }
        datePickerDialog = dialogBuilder.create()

        binding.dobField.isCursorVisible = false
        binding.dobField.setOnClickListener {
            showDOBDialog()
        }
        KeyboardUtils.disableSoftInput(binding.dobField)
    }

    /**
     * These keys have to be the same ids the view model uses in its visibility and validation
     * updates and that setValidationListeners registers.
     */
    private fun fillAllLayoutMap() {
        allFieldsLayouts.put("firstname", binding.firstNameLayout)
        allFieldsLayouts.put("lastname", binding.lastNameLayout)
        allFieldsLayouts.put("dob", binding.dobLayout)
        allFieldsLayouts.put("gender", binding.genderLayout)
        allFieldsLayouts.put("email", binding.emailLayout)
        allFieldsLayouts.put("phone", binding.phoneLayout)
        allFieldsLayouts.put("MRN", binding.MRNLayout)
        allFieldsLayouts.put("MRNverify", binding.verifyMRNLayout)
        allFieldsLayouts.put("password", binding.passwordLayout)
        allFieldsLayouts.put("passwordverify", binding.verifyPasswordLayout)
    }

    /**
     * Saves the eight non-password fields. Passwords are never written here, so they are never
     * restored.
     */
    private fun saveCreateAccountDataToLocalStorage() {
        LibUtils.saveStringToLocalStorage(FIELD_FIRST_NAME, binding.firstNameField.text.toString())
        LibUtils.saveStringToLocalStorage(FIELD_LAST_NAME, binding.lastNameField.text.toString())
        LibUtils.saveStringToLocalStorage(FIELD_DOB, binding.dobField.text.toString())
        LibUtils.saveStringToLocalStorage(FIELD_GENDER, binding.genderField.text.toString())
        LibUtils.saveStringToLocalStorage(FIELD_EMAIL, binding.emailField.text.toString())
        LibUtils.saveStringToLocalStorage(FIELD_PHONE, binding.phoneField.text.toString())
        LibUtils.saveStringToLocalStorage(FIELD_MRN, binding.MRNField.text.toString())
        LibUtils.saveStringToLocalStorage(FIELD_VERIFY_MRN, binding.verifyMRNField.text.toString())
    }

    /**
     * Overwrites any stored password values with empty strings.
     */
    private fun clearStoredSensitiveFields() {
        LibUtils.saveStringToLocalStorage(FIELD_PASSWORD, "")
        LibUtils.saveStringToLocalStorage(FIELD_VERIFY_PASSWORD, "")
    }

    /**
     * Refills the form from local storage. Empty stored values are skipped so their hints stay
     * visible. Each setText fires the field's text watcher, so the view model receives the
     * restored value.
     */
    private fun applySavedRegistrationData() {
        val firstName = LibUtils.readStringFromLocalStorage(FIELD_FIRST_NAME)
        val lastName = LibUtils.readStringFromLocalStorage(FIELD_LAST_NAME)
        val dobDate = LibUtils.readStringFromLocalStorage(FIELD_DOB)
        val gender = LibUtils.readStringFromLocalStorage(FIELD_GENDER)
        val email = LibUtils.readStringFromLocalStorage(FIELD_EMAIL)
        val phone = LibUtils.readStringFromLocalStorage(FIELD_PHONE)
        val mrn = LibUtils.readStringFromLocalStorage(FIELD_MRN)
        val verifyMrn = LibUtils.readStringFromLocalStorage(FIELD_VERIFY_MRN)
        // Stored passwords are wiped on every restore, even though none are read back.
        clearStoredSensitiveFields()

        if (firstName.isNotEmpty())
            binding.firstNameField.setText(firstName)

        if (lastName.isNotEmpty())
            binding.lastNameField.setText(lastName)

        // A yyyy-MM-dd value whose month part is 04 gives selectedMonth 3, matching the zero-based
        // picker. Each part must parse as an integer, since toInt throws otherwise. A value that
        // does not split into three parts is still shown, but the picker is not preset.
        if (dobDate.isNotEmpty()) {
            val dateArray = dobDate.split("-")
            if (dateArray.size == 3) {
                selectedYear = dateArray[0].toInt()
                selectedMonth = dateArray[1].toInt() - 1
                selectedDay = dateArray[2].toInt()
            }

            binding.dobField.setText(dobDate)
        }

        if (gender.isNotEmpty())
            binding.genderField.setText(gender)

        if (email.isNotEmpty())
            binding.emailField.setText(email)

        if (phone.isNotEmpty())
            binding.phoneField.setText(phone)

        if (mrn.isNotEmpty())
            binding.MRNField.setText(mrn)

        if (verifyMrn.isNotEmpty())
            binding.verifyMRNField.setText(verifyMrn)
    }

    /**
     * An empty filePath or null/empty textContent leaves that extra out, so the viewer receives
     * exactly one content source from the terms span.
     */
    private fun openFileViewerActivity(filePath: String, textContent: String?, title: String) {
        val intent = Intent(this, TextFileViewerActivity::class.java)
        if (filePath.isNotEmpty())
            intent.putExtra(TextFileViewerActivity.TEXT_FILE_PATH_EXTRA, filePath)

        if (!textContent.isNullOrEmpty())
            intent.putExtra(TextFileViewerActivity.TEXT_CONTENT_EXTRA, textContent)

        intent.putExtra(TextFileViewerActivity.TEXT_FILE_VIEWER_TITLE_EXTRA, title)
        startActivityAnimated(intent)
    }

    /**
     * Each field gets a focus listener and a text watcher under the same id. The id must match the
     * one used in allFieldsLayouts.
     */
    private fun setValidationListeners() {
        var fieldId: String

        fieldId = "firstname"
        // Reads the current focus listener before replacing it, so the wrapper can chain to it.
        var focusListener = binding.firstNameField.onFocusChangeListener
        binding.firstNameField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.firstNameField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "lastname"
        focusListener = binding.lastNameField.onFocusChangeListener
        binding.lastNameField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.lastNameField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "gender"
        focusListener = binding.genderField.onFocusChangeListener
        binding.genderField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.genderField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "dob"
        focusListener = binding.dobField.onFocusChangeListener
        binding.dobField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.dobField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "email"
        focusListener = binding.emailField.onFocusChangeListener
        binding.emailField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.emailField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "phone"
        focusListener = binding.phoneField.onFocusChangeListener
        binding.phoneField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.phoneField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "MRN"
        focusListener = binding.MRNField.onFocusChangeListener
        binding.MRNField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.MRNField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "MRNverify"
        focusListener = binding.verifyMRNField.onFocusChangeListener
        binding.verifyMRNField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.verifyMRNField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "password"
        focusListener = binding.passwordField.onFocusChangeListener
        binding.passwordField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.passwordField.addTextChangedListener(FormFieldTextWatcher(fieldId))

        fieldId = "passwordverify"
        focusListener = binding.verifyPasswordField.onFocusChangeListener
        binding.verifyPasswordField.onFocusChangeListener = FormFieldFocusChangeListener(fieldId, focusListener)
        binding.verifyPasswordField.addTextChangedListener(FormFieldTextWatcher(fieldId))
    }

    /**
     * Offers two localised options. Picking one writes it into the field, validates gender and
     * saves the form. Dismissing the dialog changes nothing.
     */
    private fun showGenderDialog() {
        removeInputFocusAndHideKeyboard()
        val items = arrayOf(Localization.getString("MALE"), Localization.getString("FEMALE"))
        val builder = AlertDialog.Builder(this)
        builder.setTitle(Localization.getString("GENDER"))
                .setItems(items) { dialog, index ->
                    binding.genderField.setText(items[index])
                    viewModel.validateFormField("gender")
                    saveCreateAccountDataToLocalStorage()
                }

        builder.create().show()
    }

    /**
     * The picker's initial date is only overridden after a pick or restore. Otherwise it keeps the
     * default set in setupDOBView.
     */
    private fun showDOBDialog() {
        removeInputFocusAndHideKeyboard()

        // if a date has already been picked - set them as the initial date
        if (selectedYear != 0 || selectedMonth != 0 || selectedDay != 0)
            datePickerView.updateDate(selectedYear, selectedMonth, selectedDay)

        datePickerDialog.show()
        Themes.stylizeDialogButtons(datePickerDialog)
    }

    /**
     * All submit paths come through here: the agree button, Done on a password field and Retry in
     * the connection dialog.
     */
    private fun tryToRegister() {
        val currentClickTime = System.currentTimeMillis()
        // Debounce: with the last accepted call at 5000 ms, a call at 5600 ms (600 < 1000) is
        // ignored, while one at 6100 ms proceeds and becomes the new reference time.
        if (currentClickTime - mLastClickTime < CLICK_TIME_INTERVAL) {
            return
        }

        mLastClickTime = currentClickTime

        // Registration starts only when the form is currently valid. An invalid form still resets
        // the debounce time and hides the keyboard.
        if (viewModel.isEntireFormValid.value == true) {
            viewModel.register()
        }

        removeInputFocusAndHideKeyboard()
    }

    /**
     * The View parameter is unused; it only gives these methods the signature of a click handler.
     */
    fun onCancelClick(view: View) {
        navigateUpTo(EvvavelWelcomeActivity::class.java)
    }

    fun onIAgreeClick(view: View) {
        tryToRegister()
    }

    private fun showProgressBar() {
        binding.progressBar.root.visibility = View.VISIBLE
    }

    private fun removeProgressBar() {
        binding.progressBar.root.visibility = View.GONE
    }

    /**
     * Shown on each network error from the view model. Retry goes through tryToRegister again, so
     * the debounce and validity checks still apply. Cancel and dismissal do nothing.
     */
    private fun showConnectionDialog() {
        val title = Localization.getString("CONNECTION_ERROR")
        val message = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val retryMesage = Localization.getString("RETRY")
        val cancel =
            Localization.getString("CANCEL")

        val builder = createAlertDialogBuilder(title, message)
        builder.setPositiveButton(retryMesage) { dialog, _ ->
            this.tryToRegister()
        }
        builder.setNegativeButton(cancel) { dialog, _ ->
        }
        builder.setCancelable(true)
        builder.setOnCancelListener { dialog ->
        }

        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * Shows the failure message from the view model in a one-button dialog and leaves the form as
     * it is.
     */
    private fun onRegistrationFailed(message: String) {
        val title = Localization.getString("CREATE_ACCOUNT_FAIL")
        val ok = Localization.getString("OK")
        showSingleButtonDialog(title, message, ok)
    }

    /**
     * Saves the email as the user name and stores a new AccessToken, then opens login with the
     * email and password.
     */
    private fun onRegistrationSuccess() {
        // The trim predicate removes spaces and control characters from both ends of the email.
        val email = binding.emailField.text.toString().trim { it <= ' ' }
        LibUtils.saveUserName(email)
        LibUtils.saveToken(AccessToken())

        val password = binding.passwordField.text.toString()

        // The stored values for the password and MRN fields are emptied. The other saved form
        // fields are left in storage.
        clearStoredSensitiveFields()
        LibUtils.saveStringToLocalStorage(FIELD_MRN, "")
        LibUtils.saveStringToLocalStorage(FIELD_VERIFY_MRN, "")

        val intent = Intent(this, EvvavelLoginActivity::class.java)
        intent.putExtra(LibUtils.USER_LOGIN, email)
        intent.putExtra(LibUtils.USER_PASSWORD, password)
        // Clearing the task removes this screen and everything below it, so Back from login cannot
        // return to registration.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivityAnimated(intent)
        finish()
    }
}
