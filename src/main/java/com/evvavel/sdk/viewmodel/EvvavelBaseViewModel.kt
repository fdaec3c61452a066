/*
 * Base ViewModel that gives subclasses a progress flag plus one-shot network-error and
 * session-expired events, each published read-only through a getter over its mutable field.
 */
package com.evvavel.sdk.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.SingleLiveEvent
import retrofit2.HttpException
import java.net.HttpURLConnection

open class EvvavelBaseViewModel : ViewModel() {
    val _progressBarVisible = MutableLiveData<Boolean>()
    val progressBarVisible: LiveData<Boolean> get() = _progressBarVisible

    val _onNetworkError = SingleLiveEvent<Any?>()
    val onNetworkError: LiveData<Any?> get() = _onNetworkError

    protected val _onSessionExpired = SingleLiveEvent<Any?>()
    val onSessionExpired: LiveData<Any?> get() = _onSessionExpired

    fun isUnauthorizedError(exception: Throwable): Boolean {
        if (exception is HttpException) {
            if (exception.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 replaces the saved token with a default AccessToken before returning true;
                // other HTTP codes and non-HTTP errors return false and leave the token untouched.
                LibUtils.saveToken(AccessToken())
                return true
            }
        }
        return false
    }
}
