/*
 * Request body for a Cognito SignUp call, with user attributes and validation data as lists of
 * CognitoSignUpParam, written by Gson under capitalized keys.
 */
package com.evvavel.sdk.model.signup

import com.google.gson.annotations.SerializedName

internal data class CognitoSignUpData (
    @SerializedName("UserAttributes")
    val userAttributes: List<CognitoSignUpParam>,

    @SerializedName("ValidationData")
    val validationData: List<CognitoSignUpParam>,

    @SerializedName("Password")
    val password: String,

    @SerializedName("Username")
    val userName: String,

    @SerializedName("ClientId")
    val clientId: String
)
