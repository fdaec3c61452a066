package com.evvavel.sdk.model.signup

import com.google.gson.annotations.SerializedName

/**
 * One user attribute or validation entry of a Cognito SignUp request.
 */
internal data class CognitoSignUpParam (
    @SerializedName("Name")
    val name: String,

    @SerializedName("Value")
    val value: String
)
