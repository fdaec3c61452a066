/*
 * Gson model that maps last name, dob, gender and postcode to snake_case JSON keys, all as
 * Strings.
 */
package com.evvavel.sdk.model.signup

import com.google.gson.annotations.SerializedName

internal data class SpineParams (
    @SerializedName("last_name")
    val lastName: String,

    @SerializedName("dob")
    val dob: String,

    @SerializedName("gender")
    val gender: String,

    @SerializedName("postcode")
    val postCode: String
)
