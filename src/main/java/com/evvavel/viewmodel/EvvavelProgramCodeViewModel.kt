/*
 * Checks a program code with the server and, if it is accepted, keeps the returned sign-up JSON in
 * local storage. verifyProgramCode fetches and parses the reply in the background, then switches
 * to the main thread to store or clear that data and emit a success or fail event.
 * useDefaultProgramCode runs the same path with a fixed code.
 */
package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.evvavel.sdk.model.signup.SignUpData
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EvvavelProgramCodeViewModel: EvvavelBaseViewModel() {

    companion object {
        private const val DEFAULT_PROGRAM_CODE = "NOPROGRAM"
    }

    private val _onProgramCodeSuccess     = SingleLiveEvent<String>()
    private val _onProgramCodeFail        = SingleLiveEvent<Unit>()

    val onProgramCodeSuccess: LiveData<String>
        get() = _onProgramCodeSuccess

    val onProgramCodeFail: LiveData<Unit>
        get() = _onProgramCodeFail


    fun verifyProgramCode(programCode: String) {
        viewModelScope.launch {
            _progressBarVisible.value = true
            withContext(Dispatchers.Default) {
                try {

                    val signUpJson = EvvavelApi.getService().verifyProgramCode(programCode)
                    val signUpData = Gson().fromJson(signUpJson, SignUpData::class.java)

                    // Storage and event updates run on Main, so value and call are used here
                    // rather than the post variants.
                    withContext(Dispatchers.Main) {
                        // Gson returns null for an empty reply, so that case, like verified being
                        // false, clears any previously saved sign-up data.
                        if (signUpData != null && signUpData.verified) {
                            LibUtils.saveStringToLocalStorage("JSON_SIGNUP_DATA_KEY", signUpJson)
                            _onProgramCodeSuccess.value = programCode
                        } else {
                            LibUtils.removeStringFromLocalStorage("JSON_SIGNUP_DATA_KEY")
                            _onProgramCodeFail.call()
                        }
                    }

                } catch (io_ex: Exception) {
                    io_ex.printStackTrace()
                    _onNetworkError.postCall()
                }
            }
            _progressBarVisible.value = false
        }
    }


    fun useDefaultProgramCode() {
        verifyProgramCode(DEFAULT_PROGRAM_CODE)
    }
}
