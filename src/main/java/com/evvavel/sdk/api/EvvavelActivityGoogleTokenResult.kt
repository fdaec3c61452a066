/*
 * Turns a Google token response into a success result carrying the access token, or into a failure
 * result.
 */
package com.evvavel.sdk.api

import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse

fun handleGoogleTokenResponse(activity: EvvavelActivity, tokenResponse: GoogleTokenResponse?) {
    if (tokenResponse != null) {
        val token = tokenResponse.accessToken
        // An empty token is treated the same as a missing response and ends in the failure result.
        if (token.isNotEmpty()) {
            activity.sendGoogleAuthTokenSuccessResult(token)
        } else {
            activity.sendGoogleAuthTokenFailedResult()
        }
    } else {
        activity.sendGoogleAuthTokenFailedResult()
    }
}
