/*
 * Decides what the welcome screen does next. checkUpdates asks the API whether an upgrade is
 * required and reports the answer as a one-shot event. tryToLoginWithStoredToken either signals
 * auto-login or clears the stored login fields. Both drive the inherited progress bar state.
 */
package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WelcomeViewModel : EvvavelBaseViewModel() {

    private val _onAutoLogin = SingleLiveEvent<Any?>()
    val onAutoLogin: LiveData<Any?>
        get() = _onAutoLogin

    private val _onShouldUpgrade = SingleLiveEvent<Boolean>()
    val onShouldUpgrade: LiveData<Boolean>
        get() = _onShouldUpgrade

    fun checkUpdates() {
        viewModelScope.launch {
            // postValue is used in this block because it runs on an IO thread.
            withContext(Dispatchers.IO) {
                try {
                    val mainVersion = "3.14"
                    val resp = EvvavelApi.service.shouldUpgrade(mainVersion)
                    // A status code of 1 is the only success case; other codes and exceptions
                    // report false, so observers hear back on every outcome.
                    if (resp.status.code == 1) {
                        if (resp.data.shouldUpgrade) {
                            _onShouldUpgrade.postValue(true)
                            _progressBarVisible.postValue(false)
                        } else {
                            _onShouldUpgrade.postValue(false)
                        }
                    } else {
                        _onShouldUpgrade.postValue(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    _onShouldUpgrade.postValue(false)
                }
            }
        }
    }

    fun tryToLoginWithStoredToken() {
        if (LibUtils.hasToken()) {
            // The base URL is switched to the token's environment before the event, so requests
            // made by observers go there.
            EvvavelApi.baseUrl = LibUtils.readToken().environment
            _onAutoLogin.call()
        } else {
            val editor = LibUtils.sharedPreferences.edit()
            editor.putString(LibUtils.USER_LOGIN, "")
            editor.putString(LibUtils.OPEN_ID_JWT, "")
            editor.putString(LibUtils.OPEN_ID_PROVIDER, "")
            editor.commit()
            // Direct assignment needs the main thread, unlike the postValue calls in checkUpdates.
            _progressBarVisible.value = false
        }
    }
}
