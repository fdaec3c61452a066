/*
 * Gson model of a validation reply, with a result code that can be compared to the password
 * constants below, plus text.
 */
package com.evvavel.sdk.model.signup

import com.google.gson.annotations.SerializedName

internal data class UserParamsValidationData(
    @SerializedName("result")
    val result: String,

    @SerializedName("text")
    val text: String
) {
    companion object {
        const val RESULT_PASSWORD_INVALID = "PASSWORD_INVALID"
        const val RESULT_PASSWORD_COMMON = "PASSWORD_COMMON"
    }
}
