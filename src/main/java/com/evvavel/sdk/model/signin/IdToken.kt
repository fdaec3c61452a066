/*
 * Decoded ID token payload, from which CognitoToken.getEnvironment reads the custom:environment
 * claim.
 */
package com.evvavel.sdk.model.signin

import com.google.gson.annotations.SerializedName

internal data class IdToken (
    @SerializedName("custom:environment")
    val environment: String
)
