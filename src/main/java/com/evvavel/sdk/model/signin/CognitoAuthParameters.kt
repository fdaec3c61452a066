package com.evvavel.sdk.model.signin

import com.google.gson.annotations.SerializedName

/**
 * USERNAME and PASSWORD sign in; REFRESH_TOKEN alone renews the tokens. Gson leaves out the
 * parameters that are null.
 */
internal data class CognitoAuthParameters (
    @SerializedName("USERNAME")
    val username: String? = null,

    @SerializedName("PASSWORD")
    val password: String? = null,

    @SerializedName("REFRESH_TOKEN")
    val refreshToken: String? = null
)
