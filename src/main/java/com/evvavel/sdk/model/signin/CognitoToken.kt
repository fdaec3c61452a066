package com.evvavel.sdk.model.signin

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

internal data class CognitoToken (
    @SerializedName("AuthenticationResult")
    val authenticationResult: AuthenticationResult
) {
    // Reads the environment claim from the payload part of the ID token; "" if it can't be read
    fun getEnvironment(): String {
        return try {
            // A JWT is header.payload.signature. A token with no dot makes parts[1] throw, which
            // is caught below as "".
            val parts = authenticationResult.idToken.split(".")
            // URL_SAFE because JWT parts are base64url-encoded.
            Base64.decode(parts[1], Base64.URL_SAFE)
                .toString(Charsets.UTF_8)
                .let {
                    val gson = Gson()
                    gson.fromJson(it, IdToken::class.java)
                }
                .environment
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
