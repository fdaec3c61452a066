/*
 * Gson fills these token fields from the AuthenticationResult JSON object, and CognitoToken reads
 * idToken from it to get the environment claim.
 */
package com.evvavel.sdk.model.signin

import com.google.gson.annotations.SerializedName

internal data class AuthenticationResult (
    @SerializedName("AccessToken")
    val accessToken: String,

    @SerializedName("ExpiresIn")
    val expiresIn: Int,

    @SerializedName("IdToken")
    val idToken: String,

    @SerializedName("RefreshToken")
    val refreshToken: String,

    @SerializedName("TokenType")
    val tokenType: String
)
