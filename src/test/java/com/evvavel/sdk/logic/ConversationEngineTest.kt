/*
 * Runs the native state machine outside Robolectric, loading nativestatemachine and the
 * conversation JSON from stubs/data, and plays the screen's part through Mockito mocks. Every
 * ActionExecutor call is logged in calls as "name(args)". Display and speech calls are
 * acknowledged at once from inside the callback, so the engine moves on as it would on a device.
 * DataExecutor's addStateRecord calls are collected in records. Tests feed receivedResult maps
 * with the keys the screen sends and assert on the latest call of each kind.
 */
package com.evvavel.sdk.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mockito.Mockito.mock
import org.mockito.invocation.InvocationOnMock
import java.io.File

/** The native engine, outside Robolectric, driven as the app drives it. */
class ConversationEngineTest {

    /**
     * An entry looks like "addButtons([Good, Not so good])": the method name with its arguments
     * joined by commas, and list arguments in their printed form.
     */
    private val calls = mutableListOf<String>()
    /**
     * The arguments of each addStateRecord call joined with "|", for example "u-1|feeling|Good"
     * for user id, state name and value.
     */
    private val records = mutableListOf<String>()
    /**
     * Stays empty unless saveFinalAssessmentResults is called.
     */
    private var finalResults = ""
    private lateinit var machine: StateMachine

    private fun data(name: String) = File("stubs/data/$name").readText()

    /** Answers display and speech as the screen does, from inside the callback; records the rest. */
    private fun answer(call: InvocationOnMock): Any? {
        // The call is logged before it is answered. A reply can make the engine call back in
        // re-entrantly, and logging first keeps calls in the order the engine made them.
        val args = call.arguments.joinToString(",")
        calls.add("${call.method.name}($args)")
        when (call.method.name) {
            "addDisplayText" -> machine.receivedResult(hashMapOf("__displayed_prompt_text" to "success"))
            "addAvatarSpeakText" -> machine.receivedResult(hashMapOf("__avatar_spoken_status" to "success"))
            "saveFinalAssessmentResults" -> finalResults = call.arguments[0] as String
        }
        return null
    }

    /**
     * Throws NoSuchElementException when no call of that name was logged, which fails the test.
     */
    private fun last(name: String) = calls.last { it.startsWith("$name(") }

    @Before
    fun setUp() {
        // The native library must be loaded before the first StateMachine call.
        System.loadLibrary("nativestatemachine")
        // The machine gets its conversation list, settings and daily-checkin assessment before the
        // executors are set. answer uses the lateinit machine, so no callback can reach it before
        // machine is assigned.
        machine = StateMachine.createWithJson(data("conversations.json"))
        machine.setUserSettingsJson(data("settings.json"))
        machine.setAssessmentJsonForProcedureID("daily-checkin", data("conversation_daily-checkin.json"))
        // These values feed the greeting, the prefilled email field and the user id in state
        // records.
        KeywordManager.setJsonForUserInfo("""{"first_name":"Ada","email":"ada@example.org","user_id":"u-1"}""")
        KeywordManager.setDataExecutor(mock(DataExecutor::class.java) { call ->
            if (call.method.name == "addStateRecord") records.add(call.arguments.joinToString("|"))
            null
        })
        machine.setActionExecutor(mock(ActionExecutor::class.java, ::answer))
    }

    @Test
    fun conversationWalksItsBranchesAndComposesTheResult() {
        // One synchronous call speaks the greeting and offers the first buttons, because the mocks
        // acknowledge speech inline.
        machine.startWithProcedureID("daily-checkin")
        assertTrue(calls.contains("addAvatarSpeakText(Hello Ada! Let's do your daily check-in.)"))
        assertEquals("addButtons([Good, Not so good])", last("addButtons"))

        // Index 1, "Not so good", branches to the symptom spinner. previousResponse then holds the
        // label, not the index.
        machine.receivedResult(hashMapOf("__selected_option_index" to "1", "__input_mode" to "manual"))
        assertEquals("addSpinner([Headache, Back pain, Tiredness])", last("addSpinner"))
        assertEquals("Not so good", machine.previousResponse)

        // Clearing first makes last("addButtons") prove that the buttons were offered again, not
        // just found from the start.
        calls.clear()
        machine.goPreviousState()
        assertEquals("addButtons([Good, Not so good])", last("addButtons"))
        // Index 0, "Good", leads to the activity multiselect instead.
        machine.receivedResult(hashMapOf("__selected_option_index" to "0", "__input_mode" to "manual"))
        assertTrue(last("addSpinnerMultiselect").startsWith("addSpinnerMultiselect([Walking, Cycling, Swimming, None of these]"))

        // While paused, the selection "0,2" is taken but the next state is not shown until resume.
        // Indices 0 and 2 become "Walking, Swimming" in the output.
        machine.pauseStateMachine()
        machine.receivedResult(hashMapOf("__selected_indices_array" to "0,2"))
        assertFalse(calls.any { it.startsWith("addCalendar(") })
        machine.resumeStateMachine()
        assertEquals("addCalendar()", last("addCalendar"))

        machine.receivedResult(hashMapOf("__calendar_date" to "2024-05-01"))
        // The field is prefilled with the email from KeywordManager, with "Email" as its second
        // argument.
        assertEquals("addTextInputField(ada@example.org,Email)", last("addTextInputField"))
        machine.receivedResult(hashMapOf("__user_text_input" to "ada@example.com"))

        assertTrue(calls.contains("finishAssessment()"))
        // Each state's answer appears under its state name, and multiselect labels are joined with
        // ", ".
        val output = """"conversationOutput":{"activities":"Walking, Swimming","email":"ada@example.com","feeling":"Good","last_visit":"2024-05-01"}"""
        assertTrue(finalResults.contains(""""stateName":"email","timestamp""") && finalResults.contains(""""value":"ada@example.com""""))
        assertTrue(machine.composeFullAssessmentResultJson(false).contains(output))
        assertTrue(records.contains("u-1|feeling|Good"))
    }

    @Test
    fun anInvalidEmailIsAskedForAgain() {
        machine.startWithProcedureID("daily-checkin")
        // Reaches the email state along the "Good" branch.
        machine.receivedResult(hashMapOf("__selected_option_index" to "0", "__input_mode" to "manual"))
        machine.receivedResult(hashMapOf("__selected_indices_array" to "0"))
        machine.receivedResult(hashMapOf("__calendar_date" to "2024-05-01"))
        calls.clear()
        // "ada@" fails validation, so the engine reports the error, shows the field again and does
        // not finish.
        machine.receivedResult(hashMapOf("__user_text_input" to "ada@"))
        assertEquals("onTextFieldValidationError(Invalid email)", last("onTextFieldValidationError"))
        assertTrue(last("addTextInputField").startsWith("addTextInputField("))
        assertFalse(calls.contains("finishAssessment()"))
    }

    @Test
    fun unknownOrUnloadedProceduresAreRefused() {
        // "nope" is refused with ASSESSMENT_START_FAILURE. setUp loaded no assessment for
        // "sleep-diary", and starting it reports EMPTY_DATA.
        assertFalse(machine.containsProcedureID("nope"))
        machine.startWithProcedureID("nope")
        assertTrue(last("didReceiveErrorInStateMachine").startsWith("didReceiveErrorInStateMachine(ASSESSMENT_START_FAILURE"))
        machine.startWithProcedureID("sleep-diary")
        assertTrue(last("didReceiveErrorInStateMachine").startsWith("didReceiveErrorInStateMachine(EMPTY_DATA"))
    }
}
