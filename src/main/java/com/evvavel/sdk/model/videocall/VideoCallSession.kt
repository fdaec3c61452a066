/*
 * The backend's video call answer, Gson reading its session_id and token.
 */
package com.evvavel.sdk.model.videocall

import com.google.gson.annotations.SerializedName

data class VideoCallSession(
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("token")
    val token: String
)
