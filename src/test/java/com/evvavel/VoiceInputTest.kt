package com.evvavel

import android.app.Activity
import android.media.AudioRecord
import android.view.View
import com.evvavel.ConversationDriver.answerPermission
import com.evvavel.ConversationDriver.backend
import com.evvavel.ConversationDriver.list
import com.evvavel.ConversationDriver.loadAvatar
import com.evvavel.ConversationDriver.said
import com.evvavel.ConversationDriver.speak
import com.evvavel.ConversationDriver.tap
import com.evvavel.ConversationDriver.until
import com.evvavel.sdk.R
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {

    @Before
    fun setUp() = AppDriver.reset()

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * Each time the microphone opens, the person answers the question on the screen: half a second
     * of quiet, a second of its tone (the recognition stand-in's code for a word), then quiet.
     */
    private fun answer(screen: Activity, tones: Map<String, Int>) {
        val tone = ConcurrentHashMap<AudioRecord, Int>()
        val read = ConcurrentHashMap<AudioRecord, Int>()
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    val hertz = tone.getOrPut(record) { tones[said(screen)] ?: 0 }
                    val at = read.merge(record, size, Int::plus)!! - size
                    for (k in 0 until size step 2) {
                        val i = (at + k) / 2
                        val s = if (i in 8000 until 24000) (8000 * sin(2 * PI * hertz * i / 16000)).toInt() else 0
                        buffer[offset + k] = s.toByte()
                        buffer[offset + k + 1] = (s shr 8).toByte()
                    }
                    return size
                }
            }
        }
    }

    @Test
    fun voiceAnswersAdvanceTheVoiceStatesAndTheirAudioReachesTheBackend() {
        val list = list()
        val reports = backend.reports.size
        // The voice check-in is not in the list: its screen starts as the list starts one, by its id.
        tap(list, "Daily check-in")
        val intent = shadowOf(list).nextStartedActivityForResult.intent
        val screen = AppDriver.start(intent.putExtra(EvvavelActivity.ASSESSMENT_PROCEDURE_ID, "voice-checkin"))
        answerPermission(screen, true)
        // A voice choice, a voice answer to buttons and free speech: "good", "yes", "tired" in tones.json.
        answer(screen, mapOf("How are you feeling today?" to 300, "Did you sleep well?" to 900, "Anything else?" to 700))
        loadAvatar(screen)
        speak(screen)
        speak(screen)
        speak(screen)
        assertTrue(until { said(screen) == "You feel Good; you said tired. Goodbye." })
        speak(screen)
        assertTrue(until { backend.reports.size > reports })
        val results = JSONObject(backend.reports.last()).getJSONArray("results")
        assertEquals(listOf("mood" to "Good", "slept" to "Yes", "note" to "tired"), (0 until 3).map {
            results.getJSONObject(it).run { getString("stateName") to getString("value") } })
        val mood = results.getJSONObject(0)
        assertEquals("voice", mood.getString("inputMode"))
        assertTrue(until { mood.getString("audioData") in backend.audio })
        val wav = backend.audio.getValue(mood.getString("audioData"))
        assertTrue(String(wav, 0, 4) == "RIFF" && wav.size > 44 + 32000)
        // A sent message is gone: the next dictation is shown without it.
        VoiceTextInputControl(screen).run {
            setInterimText("tired")
            updateBaseText()
            findViewById<View>(R.id.button_send).performClick()
            setInterimText("fine")
            assertEquals("fine", text)
        }
    }
}
