/*
 * End-to-end Robolectric tests of a conversation screen, driven through ConversationDriver: each
 * test signs in, opens a conversation from the list, plays each avatar speech and taps answers,
 * then checks the last report the backend stored. speak must be called once for each speech, in
 * order, because it waits for the next say_by_url call and then blanks the page so that a repeated
 * speech is still seen. Other tests cover a failed speech download, going back a question, the
 * exit dialog, and a finished conversation that adds another one to the list.
 */
package com.evvavel

import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.ConversationDriver.close
import com.evvavel.ConversationDriver.lastCall
import com.evvavel.ConversationDriver.list
import com.evvavel.ConversationDriver.open
import com.evvavel.ConversationDriver.said
import com.evvavel.ConversationDriver.speak
import com.evvavel.ConversationDriver.tap
import com.evvavel.ConversationDriver.until
import com.evvavel.sdk.R
import com.evvavel.sdk.dataexecutor.StateRecord
import com.evvavel.sdk.ui.EvvavelAvatarView
import com.evvavel.sdk.utils.URLFileCache
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ObjectInputStream
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ConversationTest {

    @Before
    fun setUp() = AppDriver.reset()

    @Test
    fun wholeConversationFromTheListEndsInTheBackendsReport() {
        val list = list()
        val conversation = open(list, "Daily check-in")
        val screen = conversation.first
        // The report count taken before answering lets the later check prove that this
        // conversation stored a new report.
        val reports = ConversationDriver.backend.reports.size
        assertTrue(speak(screen).contains("say_by_url"))
        assertEquals("Hello ! Let's do your daily check-in.", said(screen))
        speak(screen)
        tap(screen, "Not so good")
        speak(screen)
        tap(screen, "Tiredness")
        speak(screen)
        tap(screen, "Walking")
        // Both activities are tapped before Continue, and the report later joins them as "Walking,
        // Cycling".
        tap(screen, "Cycling")
        tap(screen, "Continue")
        speak(screen)
        tap(screen, "Done")
        speak(screen)
        // Muted, the avatar says nothing more and the conversation goes on in text.
        screen.findViewById<View>(R.id.menu_item_mute).performClick()
        // After mute, the app's last call to the page must be stopPlay, and the typed email is
        // answered only in the speech bubble.
        until { "stopPlay" in lastCall(screen) }
        screen.findViewById<EditText>(R.id.input_text_field).setText("anna@example.com")
        screen.findViewById<View>(R.id.input_text_send_button).performClick()
        assertTrue(until { said(screen).startsWith("Thanks") })
        close(list, conversation)
        // Because speak blanks the page after each speech, a say_by_url here would mean audio was
        // played after muting.
        assertFalse("say_by_url" in lastCall(screen))

        val report = JSONObject(ConversationDriver.backend.reports.last())
        assertTrue(ConversationDriver.backend.reports.size > reports)
        assertTrue(report.getBoolean("finished"))
        val answers = ConversationDriver.reportAnswers()
        // last_visit is compared with today's date in the yyyy-MM-dd format.
        assertEquals(mapOf("feeling" to "Not so good", "symptom" to "Tiredness", "activities" to "Walking, Cycling",
            "last_visit" to SimpleDateFormat("yyyy-MM-dd").format(Date()), "email" to "anna@example.com"), answers)
        @Suppress("UNCHECKED_CAST")
        val records = ObjectInputStream(screen.openFileInput("stateRecordsData.data")).readObject() as List<StateRecord>
        assertEquals(listOf("Not so good"), records.first { it.resultKey == "feeling" }.resultValues!!.map { it.value })
    }

    @Test
    fun speechAudioTheBackendRefusesIsNotCached() {
        var cached: Boolean? = null
        // The path refuses the audio, so of the two callbacks only onCacheFail may come; cached
        // stays null until one of them arrives.
        URLFileCache(AppDriver.backend.url() + "no-speech/", RuntimeEnvironment.getApplication(), null)
            .cacheFile("3", "1", "2", "Hello", object : URLFileCache.IFileCacheCallBack {
                override fun onCacheSuccess(cachedFileName: String) { cached = true }
                override fun onCacheFail() { cached = false }
            })
        assertTrue(until { cached != null })
        assertEquals(false, cached)
    }

    @Test
    fun backReturnsToThePreviousQuestionAndItsOtherBranch() {
        val screen = open(list(), "Daily check-in").first
        speak(screen)
        speak(screen)
        tap(screen, "Good")
        speak(screen)
        speak(screen)
        assertTrue(until { "Walking" in AppDriver.visibleTexts(screen) })
        // After Good, the second question shows Walking; back must replay the first question so
        // that Not so good can take the other branch.
        screen.findViewById<View>(R.id.menu_item_back_voice_mode).performClick()
        speak(screen)
        assertEquals("How are you feeling today?", said(screen))
        tap(screen, "Not so good")
        speak(screen)
        assertEquals("What is bothering you most?", said(screen))
        assertTrue(until { "Tiredness" in AppDriver.visibleTexts(screen) })
        // The page gets an audio path as it is, percent-escapes and all.
        (ConversationDriver.avatar(screen) as EvvavelAvatarView).sayByUrl("/cache/week%2012.mp3")
        // The check decodes the loaded URL once and still expects week%2012, so the path must
        // reach the page without being unescaped.
        assertTrue("say_by_url(\"/cache/week%2012.mp3\")" in Uri.decode(lastCall(screen)))
    }

    @Test
    fun exitDialogPausesTheConversationCancelResumesItAndYesStopsIt() {
        val list = list()
        val conversation = open(list, "Daily check-in")
        val screen = conversation.first
        speak(screen)
        val question = speak(screen)
        // Back opens the leave dialog and stops the avatar's audio. Cancel must replay the same
        // question, so the next speak returns the very same call.
        screen.onBackPressed()
        assertTrue(until { "Do you want to leave this conversation?" in AppDriver.visibleTexts(screen) })
        assertTrue("stopPlay" in lastCall(screen))
        tap(screen, "Cancel")
        assertEquals(question, speak(screen))
        tap(screen, "Good")
        speak(screen)
        screen.onBackPressed()
        // Yes stops the conversation; its report is marked stopped and still holds the answer Good
        // as its first result.
        tap(screen, "Yes")
        close(list, conversation)
        val report = JSONObject(ConversationDriver.backend.reports.last())
        assertTrue(report.getBoolean("stopped"))
        assertEquals("Good", report.getJSONArray("results").getJSONObject(0).getString("value"))
    }

    @Test
    fun finishingAConversationThatAssignsAnotherRefreshesTheList() {
        val list = list()
        val menu = list.findViewById<RecyclerView>(com.evvavel.R.id.assessment_menu_recycler_view)
        // The list starts with five conversations; finishing Sleep diary must add a sixth, which
        // is found after scrolling to position 4.
        assertTrue(until { menu.adapter?.itemCount == 5 })
        val conversation = open(list, "Sleep diary")
        speak(conversation.first)
        tap(conversation.first, "6 to 8")
        speak(conversation.first)
        close(list, conversation)
        assertTrue(until { menu.adapter!!.itemCount == 6 })
        menu.scrollToPosition(4)
        assertTrue(until { "Sleep follow-up" in AppDriver.visibleTexts(list) })
    }
}
