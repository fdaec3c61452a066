/*
 * Requests a password reset for an e-mail address and reports the outcome to observers as one-shot
 * events. resetPassword shows the shared progress bar, sends the request on an IO thread, then
 * emits success, failure or a network error, and hides the bar after the background block returns.
 */
package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.extensions.sha256
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class EvvavelForgotPasswordViewModel: EvvavelBaseViewModel() {

    private val _onResetPasswordSuccess = SingleLiveEvent<Unit>()
    private val _onResetPasswordFail = SingleLiveEvent<Unit>()

    val onResetPasswordSuccess: LiveData<Unit>
        get() = _onResetPasswordSuccess

    val onResetPasswordFail: LiveData<Unit>
        get() = _onResetPasswordFail


    fun resetPassword(email: String) {
        viewModelScope.launch {
            _progressBarVisible.value = true
            withContext(Dispatchers.IO) {
                try {
                    // The server identifies the user by the SHA-256 of the lower-cased e-mail
                    val resetResponse = EvvavelApi.getService().resetPassword(
                        mapOf("user_id_sha256" to email.lowercase().sha256())
                    )

                    // A reply that is not valid JSON, or whose "success" flag is false or missing,
                    // counts as a failed reset rather than a network error; for example
                    // {"success":false} and {} both reach the fail event.
                    try {
                        if (JSONObject(resetResponse).optBoolean("success", false)) {
                            // postCall is used because this code runs on an IO thread, not the
                            // main thread.
                            _onResetPasswordSuccess.postCall()
                        } else {
                            _onResetPasswordFail.postCall()
                        }

                    } catch (json_ex: Exception) {
                        _onResetPasswordFail.postCall()
                    }

                } catch (io_ex:Exception) {
                    io_ex.printStackTrace()
                    _onNetworkError.postCall()
                }

            }
            _progressBarVisible.value = false
        }
    }
}
