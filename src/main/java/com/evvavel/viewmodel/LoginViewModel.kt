package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.SignInApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel : EvvavelBaseViewModel() {

    private val _canSignIn = MutableLiveData(false)
    val canSignIn: LiveData<Boolean>
        get() = _canSignIn

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String>
        get() = _errorMessage

    private val _onNavigateToAssessments = SingleLiveEvent<Unit>()
    val onNavigateToAssessments: LiveData<Unit>
        get() = _onNavigateToAssessments

    fun loginDataChanged(email: String, password: String) {
        _canSignIn.value = email.isNotBlank() && password.isNotEmpty()
    }

    /**
     * Credentials handed over (a deep link, a new account) sign in at once; otherwise a saved
     * token goes straight on, its environment already set by the welcome screen.
     */
    fun tryAutoLogin(username: String, password: String) {
        if (username.isNotEmpty() && password.isNotEmpty()) {
            login(username, password)
        } else if (LibUtils.hasToken()) {
            _onNavigateToAssessments.call()
        }
    }

    /**
     * Signs in; the tokens are saved and the backend becomes the environment the ID token names.
     * A refusal shows the service's message, anything else the connection dialog.
     */
    fun login(email: String, password: String) {
        viewModelScope.launch {
            _progressBarVisible.value = true
            _errorMessage.value = ""
            try {
                SignInApi.signIn(email.trim(), password)
                _onNavigateToAssessments.call()
            } catch (e: HttpException) {
                _errorMessage.value = SignInApi.errorMessage(e).ifEmpty { Localization.getString("SERVER_ERROR_MSG") }
            } catch (e: Exception) {
                e.printStackTrace()
                _onNetworkError.call()
            }
            _progressBarVisible.value = false
        }
    }
}
