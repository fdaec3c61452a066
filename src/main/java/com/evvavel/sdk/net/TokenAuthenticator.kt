package com.evvavel.sdk.net

import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.model.signin.CognitoAuthData
import com.evvavel.sdk.model.signin.CognitoAuthParameters
import com.evvavel.sdk.utils.LibUtils
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * On a 401 of an authed call: renews the access token with the saved refresh token, saves it and
 * retries once with the new bearer. When that can't be done the 401 reaches the caller.
 */
internal class TokenAuthenticator : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        val saved = LibUtils.readToken()
        if (saved.refreshToken.isNullOrEmpty()) return null
        return try {
            val data = CognitoAuthData(CognitoAuthParameters(refreshToken = saved.refreshToken), "REFRESH_TOKEN_AUTH", SignInApi.clientId)
            val result = SignInApi.service.refresh(data).execute().body()?.authenticationResult ?: return null
            // The refresh answer carries no new refresh token; the environment stays the same.
            val token = AccessToken(result.accessToken, saved.refreshToken, saved.environment)
            LibUtils.saveToken(token)
            response.request.newBuilder().header("Authorization", token.accessTokenBearer).build()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
