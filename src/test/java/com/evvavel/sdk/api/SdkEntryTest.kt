/*
 * Drives EvvavelWidget from a bare host Activity under Robolectric, the way an embedding app
 * would. loadError initializes the widget with the given credentials and procedure id and waits
 * for onLoadError to report a code. The second test signs in and waits for onLoadComplete. It then
 * takes the activity the widget started for result and runs that screen through the whole
 * daily-checkin with ConversationDriver. Finally it reads the answers back through
 * EvvavelActivityContract.
 */
package com.evvavel.sdk.api

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.evvavel.AppDriver
import com.evvavel.ConversationDriver
import com.evvavel.ConversationDriver.speak
import com.evvavel.ConversationDriver.tap
import com.evvavel.ConversationDriver.until
import com.evvavel.sdk.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** EvvavelWidget as a host app calls it. */
@RunWith(RobolectricTestRunner::class)
class SdkEntryTest {

    @Before
    fun setUp() = AppDriver.reset()

    @Suppress("DEPRECATION")
    private fun loadError(userName: String, password: String, procedureId: String): Int? {
        // Only onLoadError is supplied, so this stays null unless the widget reports an error. The
        // method returns the first reported code, or null if none arrives.
        var code: Int? = null
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EvvavelWidget.initialize(host, userName, password, procedureId, onLoadError = { code = it })
        AppDriver.waitFor { code != null }
        return code
    }

    @Test
    fun loadErrorsAreReportedByCode() {
        // Each case gets a new host activity. An empty user name gives UNKNOWN_ERROR rather than a
        // login error, and a wrong password gives INVALID_LOGIN_PASSWORD_ERROR. Valid credentials
        // with the unknown id "nope" give INVALID_PROCEDURE_ID_ERROR.
        assertEquals(EvvavelWidget.UNKNOWN_ERROR, loadError("", "Evvavel2024", "daily-checkin"))
        assertEquals(EvvavelWidget.INVALID_LOGIN_PASSWORD_ERROR, loadError("test@evvavel.com", "wrong", "daily-checkin"))
        assertEquals(EvvavelWidget.INVALID_PROCEDURE_ID_ERROR, loadError("test@evvavel.com", "Evvavel2024", "nope"))
    }

    @Suppress("DEPRECATION")
    @Test
    fun theEntryStartsTheAssessmentAndHandsBackItsAnswers() {
        // Signs in first, unlike loadError, so that the initialize call below can finish loading.
        ConversationDriver.signIn()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var loaded = false
        // The request code 42 is checked on the launch below, showing that the widget passes the
        // host's code through to its startActivityForResult.
        EvvavelWidget.initialize(host, "test@evvavel.com", "Evvavel2024", "daily-checkin", requestCode = 42, onLoadComplete = { loaded = true })
        assertTrue(until { loaded })
        // Robolectric records the launch instead of running it, so AppDriver.start creates the
        // screen from the recorded intent.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(42, started.requestCode)
        val screen = AppDriver.start(started.intent)
        // Denies the permission prompt and loads the avatar before anything is said. Each speak
        // then advances one utterance and each tap picks an offered answer, in the order the
        // conversation asks.
        ConversationDriver.answerPermission(screen, false)
        ConversationDriver.loadAvatar(screen)
        speak(screen)
        speak(screen)
        tap(screen, "Good")
        speak(screen)
        speak(screen)
        tap(screen, "Walking")
        tap(screen, "Continue")
        speak(screen)
        tap(screen, "Done")
        speak(screen)
        // Free text is typed into the field and sent with the send button rather than chosen by a
        // tap.
        screen.findViewById<EditText>(R.id.input_text_field).setText("anna@example.com")
        screen.findViewById<View>(R.id.input_text_send_button).performClick()
        speak(screen)
        assertTrue(until { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // No Intent is passed to parseResult, yet it returns the answers. They therefore come from
        // state the widget keeps after the screen finished, not from returned data.
        val result = EvvavelWidget.EvvavelActivityContract().parseResult(Activity.RESULT_OK, null)!!
        // simplifiedResults is keyed by state name, and fullResults also carries the procedureId.
        val answers = JSONObject(result.simplifiedResults)
        assertEquals("Good", answers.getString("feeling"))
        assertEquals("Walking", answers.getString("activities"))
        assertEquals("anna@example.com", answers.getString("email"))
        assertEquals("daily-checkin", JSONObject(result.fullResults).getString("procedureId"))
    }
}
