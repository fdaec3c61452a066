/*
 * Gson model with the sign-up fields to show, a terms-and-conditions string, a verified flag and
 * an environment.
 */
package com.evvavel.sdk.model.signup

import com.google.gson.annotations.SerializedName

internal class SignUpData (
    @SerializedName("verified")
    val verified: Boolean,

    @SerializedName("signupfields")
    val signUpFields: List<SignUpField>,

    @SerializedName("termsconditions")
    val termsConditions: String,

    @SerializedName("environment")
    val environment: String
)
