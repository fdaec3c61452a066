package com.evvavel.sdk.model.avatars

import com.google.gson.annotations.SerializedName

/**
 * Wraps the avatar list that Gson reads from the "avatars" JSON array.
 */
data class AvatarsConfig(
    @SerializedName("avatars")
    val avatars: List<Avatar>
)
