/*
 * Holds the sign-up form's state. initialize takes the program's sign-up fields and publishes
 * which form fields show; each setFieldText then stores the text and recomputes whether the whole
 * form is valid. One rule set, errorOf, marks a single field on validateFormField and also judges
 * the whole form. register turns the shown fields into a sign-up request and runs it on the IO
 * dispatcher. It reports success, a failure message, a network error, or a refused password that
 * stays marked until the password text changes. initialize must run first: before it the form
 * counts as invalid and register does nothing.
 */
package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.model.signup.CognitoSignUpData
import com.evvavel.sdk.model.signup.CognitoSignUpParam
import com.evvavel.sdk.model.signup.SignUpData
import com.evvavel.sdk.model.signup.UserParamsValidationData
import com.evvavel.sdk.net.SignInApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import com.evvavel.viewmodel.dto.RegistrationFieldValidity
import com.evvavel.viewmodel.dto.RegistrationFieldVisibility
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class EvvavelRegistrationViewModel : EvvavelBaseViewModel() {

    companion object {
        /** The form's field ids; the program code's sign-up fields pick the ones shown. */
        private val ALL_FIELDS = listOf("firstname", "lastname", "dob", "gender", "email", "phone",
            "MRN", "MRNverify", "password", "passwordverify")

        /** The sign-up user attribute each field fills. */
        private val ATTRIBUTES = mapOf("firstname" to "given_name", "lastname" to "family_name",
            "dob" to "birthdate", "gender" to "gender", "email" to "email", "phone" to "phone_number",
            "MRN" to "custom:mrn")
    }

    /**
     * True only when the program has at least one field and none of its fields has an error.
     */
    private val _isEntireFormValid = MutableLiveData<Boolean>()
    val isEntireFormValid: LiveData<Boolean>
        get() = _isEntireFormValid

    private val _inputFieldVisibility = MutableLiveData<RegistrationFieldVisibility>()
    val inputFieldVisibility: LiveData<RegistrationFieldVisibility>
        get() = _inputFieldVisibility

    private val _inputFieldValidation = MutableLiveData<RegistrationFieldValidity>()
    val inputFieldValidation: LiveData<RegistrationFieldValidity>
        get() = _inputFieldValidation

    private val _onRegistrationFailed = SingleLiveEvent<String>()
    val onRegistrationFailed: LiveData<String>
        get() = _onRegistrationFailed

    private val _onRegistrationSuccess = SingleLiveEvent<Unit>()
    val onRegistrationSuccess: LiveData<Unit>
        get() = _onRegistrationSuccess

    private var signUpData: SignUpData? = null
    private var programCode = ""
    private var fieldIds = listOf<String>()
    /**
     * Texts keyed by field id; a field never typed into reads as an empty string through text().
     */
    private val fieldTexts = HashMap<String, String>()

    /** The password the service refused, and its reason, shown until the password changes. */
    private var refusedPassword: String? = null
    private var refusedPasswordText = ""

    internal fun initialize(signUpData: SignUpData, programCode: String) {
        this.signUpData = signUpData
        this.programCode = programCode
        // A missing field list leaves fieldIds empty, so the form can never become valid.
        fieldIds = signUpData.signUpFields?.map { it.fieldID } ?: listOf()
        // Each id in ALL_FIELDS is pushed in turn, with whether the program asks for it. Ids the
        // program lists outside ALL_FIELDS get no visibility entry.
        ALL_FIELDS.forEach { _inputFieldVisibility.value = RegistrationFieldVisibility(it, it in fieldIds) }
        updateFormValidity()
    }

    fun setFieldText(fieldId: String, text: String) {
        fieldTexts[fieldId] = text
        updateFormValidity()
    }

    /** Marks the field with its error, or clears the mark when it is valid. */
    fun validateFormField(fieldId: String) {
        _inputFieldValidation.value = RegistrationFieldValidity(fieldId, errorOf(fieldId))
    }

    private fun updateFormValidity() {
        _isEntireFormValid.value = fieldIds.isNotEmpty() && fieldIds.all { errorOf(it).isEmpty() }
    }

    private fun text(fieldId: String) = fieldTexts[fieldId] ?: ""

    /**
     * Checks run in order and the first match wins, so a blank field reports that it is required
     * before any mismatch. E-mail and MRN comparisons trim the text; the password pair is compared
     * exactly. Example: after password1 is refused, typing password2 clears the error and typing
     * password1 again brings it back.
     */
    private fun errorOf(fieldId: String): String = when {
        text(fieldId).isBlank() -> Localization.getString("CREATE_ACCOUNT_ERROR_FIELD_REQUIRED")
        fieldId == "email" && !LibUtils.validateEmail(text(fieldId).trim()) -> Localization.getString("CREATE_ACCOUNT_EMAIL_ERROR")
        fieldId == "MRNverify" && text(fieldId).trim() != text("MRN").trim() -> Localization.getString("CREATE_ACCOUNT_MRN_MISMATCH")
        fieldId == "passwordverify" && text(fieldId) != text("password") -> Localization.getString("CREATE_ACCOUNT_PASSWORD_MISMATCH")
        fieldId == "password" && text(fieldId) == refusedPassword -> refusedPasswordText
        else -> ""
    }

    /**
     * Signs up with the e-mail as user name. A password the service refuses (PASSWORD_INVALID,
     * PASSWORD_COMMON) marks the password field; other refusals show their message.
     */
    fun register() {
        val data = signUpData ?: return
        // Only shown fields that have an attribute name are sent, so MRNverify and the passwords
        // never become attributes. The environment attribute is always added, empty when the
        // sign-up data has none. Example: shown fields firstname, email and password give
        // given_name, email and custom:environment.
        val attributes = fieldIds.filter { it in ATTRIBUTES }
            .map { CognitoSignUpParam(ATTRIBUTES.getValue(it), text(it).trim()) } +
            CognitoSignUpParam("custom:environment", data.environment ?: "")
        // The password goes untrimmed, while the trimmed e-mail is the user name.
        val request = CognitoSignUpData(attributes, listOf(CognitoSignUpParam("programcode", programCode)),
            text("password"), text("email").trim(), SignInApi.clientId)
        viewModelScope.launch {
            _progressBarVisible.value = true
            try {
                withContext(Dispatchers.IO) { SignInApi.service.signUp(request) }
                _onRegistrationSuccess.call()
            } catch (e: HttpException) {
                val message = SignInApi.errorMessage(e)
                val validation = try {
                    // The JSON part runs from the message's first opening brace to its last
                    // closing brace. A message without them makes substring throw, and that or any
                    // parse failure leaves validation null.
                    Gson().fromJson(message.substring(message.indexOf('{'), message.lastIndexOf('}') + 1), UserParamsValidationData::class.java)
                } catch (ex: Exception) {
                    null
                }
                // Recording the refused text makes errorOf fail the password field. The mark
                // appears, and the whole form turns invalid until the password is edited.
                if (validation != null && validation.result in listOf(UserParamsValidationData.RESULT_PASSWORD_INVALID,
                        UserParamsValidationData.RESULT_PASSWORD_COMMON)) {
                    refusedPassword = text("password")
                    refusedPasswordText = validation.text
                    validateFormField("password")
                    updateFormValidity()
                } else {
                    _onRegistrationFailed.value = message.ifEmpty { Localization.getString("SERVER_ERROR_MSG") }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _onNetworkError.call()
            }
            _progressBarVisible.value = false
        }
    }
}
