/*
 * Downloads the theme, conversation styles, localization and avatar settings concurrently on a
 * background dispatcher, then fires a one-shot event telling the UI to move to the welcome screen.
 * The event is sent only after all four fetches have returned.
 */
package com.evvavel.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ConversationStyles
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.SingleLiveEvent
import com.evvavel.sdk.utils.Themes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashScreenViewModel : ViewModel() {

    private val _navigateToWelcome = SingleLiveEvent<Any>()
    val navigateToWelcome: LiveData<Any>
        get() = _navigateToWelcome

    fun downloadEvvavelAssets(
        themeName: String,
        languageCode: String = ""
    ) {
        viewModelScope.launch {
            // All asset downloads run in parallel; withContext waits for every child job
            withContext(Dispatchers.Default) {
                launch { Themes.fetch(themeName) }
                launch { ConversationStyles.fetch() }
                launch { Localization.fetch(languageCode) }
                launch { AvatarSettings.fetch() }
            }
            // viewModelScope resumes on its main dispatcher here, so call() runs on the main
            // thread.
            _navigateToWelcome.call()
        }
    }
}
