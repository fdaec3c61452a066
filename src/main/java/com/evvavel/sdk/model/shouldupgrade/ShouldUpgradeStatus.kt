package com.evvavel.sdk.model.shouldupgrade

import com.google.gson.annotations.SerializedName

/**
 * Status block of a should-upgrade response, into which Gson maps a numeric code, result text and
 * message.
 */
data class ShouldUpgradeStatus(
    @SerializedName("code")
    val code: Int,
    @SerializedName("result")
    val result: String,
    @SerializedName("message")
    val message: String
)
