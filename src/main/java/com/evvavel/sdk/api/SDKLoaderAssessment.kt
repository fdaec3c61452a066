package com.evvavel.sdk.api

import android.content.Context
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.net.SignInApi
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ConversationStyles
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.net.HttpURLConnection

/**
 * Loads what the SDK's conversation screen needs for a host app: signs in, fetches the assets and
 * the conversations list and settings, then reports to the listener on the main thread.
 */
class SDKLoaderAssessment(context: Context, private val listener: ILoadAssessment) {

    interface ILoadAssessment {
        /** id 1: sign-in refused, 2: session expired, 3: the list could not be loaded. */
        fun onError(id: Int, message: String)
        fun onGetAssessments()
    }

    fun getAssessments(userName: String, password: String, language: String, theme: String) {
        MainScope().launch {
            try {
                SignInApi.signIn(userName, password)
            } catch (e: Exception) {
                listener.onError(if (e is HttpException) 1 else 3, e.message ?: "")
                return@launch
            }
            try {
                withContext(Dispatchers.IO) {
                    if (theme.isNotEmpty()) Themes.fetch(theme)
                    Localization.fetch(language)
                    ConversationStyles.fetch()
                    AvatarSettings.fetch()
                    val bearer = LibUtils.readToken().accessTokenBearer
                    ConversationsAndSettings.conversationsJSON = EvvavelApi.service.getConversations(bearer)
                    ConversationsAndSettings.settingsJSON = EvvavelApi.service.getSettings(bearer)
                }
                listener.onGetAssessments()
            } catch (e: Exception) {
                val expired = e is HttpException && e.code() == HttpURLConnection.HTTP_UNAUTHORIZED
                listener.onError(if (expired) 2 else 3, e.message ?: "")
            }
        }
    }
}
