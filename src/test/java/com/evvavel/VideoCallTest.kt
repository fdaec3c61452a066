/*
 * Robolectric tests of the video call button on the conversations list. The first signs in with
 * the default account, expects the button for its scheduled call, grants camera and microphone,
 * and checks the ids the call screen took and the care team's video. The second signs up an
 * account with no scheduled call, checks that a session left from before is dropped, and then
 * sends push messages through the messaging service to see when a call is offered.
 */
package com.evvavel

import android.Manifest
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.evvavel.ConversationDriver.answerPermission
import com.evvavel.ConversationDriver.list
import com.evvavel.ConversationDriver.tap
import com.evvavel.ConversationDriver.until
import com.evvavel.firebase.EvvavelFirebaseMessagingService
import com.evvavel.sdk.model.videocall.VideoCallSession
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.videovisit.EvvavelVideoCallActivity
import com.evvavel.videovisit.OpenTokConfig
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {

    @Before
    fun setUp() = AppDriver.reset()

    private fun button(list: Activity) = list.findViewById<View>(R.id.btn_video_call)

    /**
     * Builds the messaging service and hands it a RemoteMessage made from the given key-value
     * pairs, as a push delivered to the phone would be.
     */
    private fun push(vararg data: Pair<String, String>) = Robolectric.buildService(EvvavelFirebaseMessagingService::class.java)
        .get().onMessageReceived(RemoteMessage(bundleOf(*data)))

    @Test
    fun scheduledCallShowsTheButtonAndTheCallScreenOpensWithTheSessionsIds() {
        val list = list()
        assertTrue(until { button(list).isShown })
        button(list).performClick()
        // The button asks for camera first and then audio; answerPermission grants both, after
        // which the call screen is the next started activity.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(list).lastRequestedPermission.requestedPermissions.toList())
        answerPermission(list, true)
        val call = AppDriver.start(shadowOf(list).nextStartedActivity)
        assertTrue(call is EvvavelVideoCallActivity)
        // The two ids the call screen stored in its config object must equal the session the
        // default backend schedules.
        assertEquals("2_MX5ldnZhdmVsfn4xNzAwMDAwMDAwfn5-" to "T1==cGFydG5lcl9pZD1ldnZhdmVsJnNpZz1wYXQ=",
            OpenTokConfig.SESSION_ID to OpenTokConfig.TOKEN)
        // The video service lets in only that session's token; the care team's video then shows.
        assertTrue(until { call.findViewById<ViewGroup>(R.id.subscriber_container).childCount == 1 })
        assertFalse(call.findViewById<View>(R.id.waiting_message_text).isShown)
    }

    @Test
    fun pushShowsTheButtonButNotWithoutSessionId() {
        // Creates the account through the stub sign-in service's SignUp target; reading
        // responseCode sends the request and waits for its answer, which is not checked.
        val signUp = URL(AppDriver.backend.url() + "signin/").openConnection() as HttpURLConnection
        signUp.requestMethod = "POST"
        signUp.doOutput = true
        signUp.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityProviderService.SignUp")
        signUp.outputStream.write("""{"Username":"sam@evvavel.com","Password":"Evvavel2024"}""".toByteArray())
        signUp.responseCode
        // An earlier session is set before sign-in so the test can see the list clear it when the
        // backend has none.
        LibUtils.videoCallSession = VideoCallSession("2_earlier", "T1==earlier")
        val list = list("sam@evvavel.com")
        // Sam has no scheduled call: the backend's 404 drops the earlier one and its button.
        assertTrue(until { LibUtils.videoCallSession == null && !button(list).isShown })

        push("token" to "T1==sam")
        // A push with a token but no session_id: after one second there must be no dialog, no
        // button and no session.
        until(1.0) { false }
        assertTrue(AppDriver.dialog() == null && !button(list).isShown && LibUtils.videoCallSession == null)

        // With both ids the list shows the incoming call dialog. Declining with No still keeps the
        // session and shows the button.
        push("token" to "T1==sam", "session_id" to "2_sam")
        assertTrue(until { "Your care team is calling." in AppDriver.visibleTexts(list) })
        tap(list, "No")
        assertTrue(until { button(list).isShown })
        assertEquals("2_sam", LibUtils.videoCallSession!!.sessionId)
    }
}
