/*
 * Loads the user's conversations, settings and video-call session off the main thread and reports
 * each outcome to the UI through LiveData and one-shot events. fetchInitialData runs the
 * video-call request in a child coroutine while the conversation and settings requests run side by
 * side. Both of those results are awaited before the shared ConversationsAndSettings holder and
 * the EvvavelStateMachine instance are rebuilt. Failures post either the session-expired event or
 * a network error or hidden video-call button. avatarId is shared by the background load and the
 * main-thread newAvatarIdReceived.
 */
package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssessmentsViewModel : EvvavelBaseViewModel() {

    private val _videoCallButtonVisible = MutableLiveData<Boolean>()
    val videoCallButtonVisible: LiveData<Boolean>
        get() = _videoCallButtonVisible

    private val _navigateToWelcome = SingleLiveEvent<Unit>()
    val navigateToWelcome: LiveData<Unit>
        get() = _navigateToWelcome

    private val _onInitialDataReady = SingleLiveEvent<Unit>()
    val onInitialDataReady: LiveData<Unit>
        get() = _onInitialDataReady

    private val _onConversationsListUpdated = SingleLiveEvent<Unit>()
    val onConversationsListUpdated: LiveData<Unit>
        get() = _onConversationsListUpdated

    private val _onNewAvatarId = SingleLiveEvent<Int>()
    val onNewAvatarId: LiveData<Int>
        get() = _onNewAvatarId

    fun fetchInitialData() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The child launch lets the video-call request overlap the conversation load, and
                // withContext returns only after both finish.
                launch {
                    getVideoCallSession()
                }
                getConversationsAndSettings()
            }
        }
    }


    fun fetchVideoCallSession() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                getVideoCallSession()
            }
        }
    }

    /**
     * Volatile because it is written from the IO load and read and written from
     * newAvatarIdReceived; -1 means no avatar yet.
     */
    @Volatile
    var avatarId :Int = -1

    private suspend fun getConversationsAndSettings() {
        try {
            // Clearing first makes updateConversationsList do nothing while loading, or after an
            // empty or failed response.
            ConversationsAndSettings.conversationsJSON = ""
            ConversationsAndSettings.settingsJSON = ""
            // Both requests start before either is awaited so they overlap, and a failed request's
            // exception is rethrown by await into the catch below.
            val getConversationsAsync = viewModelScope.async {
                EvvavelApi.serviceWithAuthenticator.getConversations(LibUtils.readToken().accessTokenBearer)
            }
            val getSettingsAsync = viewModelScope.async {
                EvvavelApi.serviceWithAuthenticator.getSettings(LibUtils.readToken().accessTokenBearer)
            }
            val conversationJson = getConversationsAsync.await()
            val settingsJson = getSettingsAsync.await()
            // Only the conversations response is checked for emptiness; an empty one sends the
            // user to welcome.
            if (conversationJson.isNotEmpty()) {
                // The state machine must be rebuilt before its termsAndConditions and avatarCode
                // are read.
                EvvavelStateMachine.createNewInstance(conversationJson, settingsJson)
                ConversationsAndSettings.conversationsJSON = conversationJson
                ConversationsAndSettings.settingsJSON = settingsJson
                ConversationsAndSettings.termsOfService = EvvavelStateMachine.instance.termsAndConditions
                avatarId = EvvavelStateMachine.instance.avatarCode
                _onInitialDataReady.postCall()
            } else {
                _navigateToWelcome.postCall()
            }
        } catch (t: Exception) {
            if (isUnauthorizedError(t)) {
                _onSessionExpired.postCall()
            } else {
                _onNetworkError.postCall()
            }
        }
    }

    private suspend fun getVideoCallSession() {
        try {
            val session = EvvavelApi.serviceWithAuthenticator
                    .getVideoCallSession(LibUtils.readToken().accessTokenBearer)
            LibUtils.videoCallSession = session
            _videoCallButtonVisible.postValue(true)
        } catch (t: Exception) {
            if (isUnauthorizedError(t)) {
                _onSessionExpired.postCall()
            } else {
                // Cleared so a stale session from an earlier call is not kept.
                LibUtils.videoCallSession = null
                _videoCallButtonVisible.postValue(false)
            }
        }

    }

    fun updateConversationsList() {
        if (ConversationsAndSettings.conversationsJSON.isNotEmpty()) {
            EvvavelStateMachine.instance.setConversationsJson(ConversationsAndSettings.conversationsJSON)
            // call rather than postCall, so this must run on the main thread.
            _onConversationsListUpdated.call()
        }
    }

    fun newAvatarIdReceived (newAvatarId :Int) {
        // With avatarId 3, receiving 3 or -1 does nothing, while receiving 5 stores 5 and emits it
        // once.
        if (newAvatarId != -1 && newAvatarId != avatarId) {
            avatarId = newAvatarId
            _onNewAvatarId.value = newAvatarId
        }
    }
}
