/*
 * Gson fills each field of an avatar entry from the JSON key of the same name.
 */
package com.evvavel.sdk.model.avatars

import com.google.gson.annotations.SerializedName

data class Avatar(
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("org")
    val org: String
)
