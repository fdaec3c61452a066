/*
 * Request body for Cognito InitiateAuth, whose SerializedName keys give the capitalized JSON field
 * names.
 */
package com.evvavel.sdk.model.signin

import com.google.gson.annotations.SerializedName

internal data class CognitoAuthData (
    @SerializedName("AuthParameters")
    val authParameters: CognitoAuthParameters,

    @SerializedName("AuthFlow")
    val authFlow: String,

    @SerializedName("ClientId")
    val clientId: String
) {
    /**
     * Fixes AuthFlow to USER_PASSWORD_AUTH and wraps the credentials in CognitoAuthParameters.
     */
    constructor (username: String,
                 password: String,
                 clientId: String) : this(CognitoAuthParameters(username, password),
                                          "USER_PASSWORD_AUTH",
                                          clientId)
}
