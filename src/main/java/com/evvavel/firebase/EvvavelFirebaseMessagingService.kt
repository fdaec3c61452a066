/*
 * Handles push messages that carry a video call token and session id. If both are present and a
 * stored refresh token shows a signed-in user, it stores the session in LibUtils. It then sends a
 * local "videoCallSession" broadcast so in-app receivers can pick up the ready session.
 */
package com.evvavel.firebase

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evvavel.sdk.model.videocall.VideoCallSession
import com.evvavel.sdk.utils.LibUtils

class EvvavelFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
        }

        val token = remoteMessage.data["token"]
        val sessionId = remoteMessage.data["session_id"]
        // Messages missing either field are dropped without any broadcast.
        if (token.isNullOrEmpty() || sessionId.isNullOrEmpty()) return

        // check if user logged in
        val userToken = LibUtils.readToken()
        val hasToken = !userToken.refreshToken.isNullOrEmpty()
        if (!hasToken) return

        LibUtils.videoCallSession = VideoCallSession(sessionId, token)
        sendVideoCallSessionReadyMessage()
    }

    private fun sendVideoCallSessionReadyMessage() {
        // Receivers must register for this exact action through LocalBroadcastManager, and the
        // extra is always true.
        val intent = Intent("videoCallSession")
        intent.putExtra("videoCallSessionReady", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
