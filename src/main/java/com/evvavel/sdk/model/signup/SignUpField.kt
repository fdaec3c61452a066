package com.evvavel.sdk.model.signup

import com.google.gson.annotations.SerializedName

//Need to have type as an optional variable
internal class SignUpField(
    @SerializedName("fieldID")
    val fieldID: String,

    @SerializedName("displaytext")
    val displayText: String,

    @SerializedName("type")
    val type: String? = null
)
