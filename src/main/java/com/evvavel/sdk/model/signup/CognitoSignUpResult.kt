/*
 * Parsed Cognito SignUp response with the confirmation status and the new user's sub.
 */
package com.evvavel.sdk.model.signup

import com.google.gson.annotations.SerializedName

internal data class CognitoSignUpResult (
    @SerializedName("UserConfirmed")
    val userConfirmed: Boolean,

    @SerializedName("UserSub")
    val userSub: String
)
