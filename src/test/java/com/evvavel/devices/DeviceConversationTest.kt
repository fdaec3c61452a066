package com.evvavel.devices

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.bluetooth.BluetoothAdapter
import com.evvavel.AppDriver
import com.evvavel.ConversationDriver
import com.evvavel.ConversationDriver.answerPermission
import com.evvavel.ConversationDriver.close
import com.evvavel.ConversationDriver.list
import com.evvavel.ConversationDriver.open
import com.evvavel.ConversationDriver.said
import com.evvavel.ConversationDriver.speak
import com.evvavel.ConversationDriver.tap
import com.evvavel.ConversationDriver.until
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** The blood pressure conversation with the simulated Omron monitor and scale (stubs/data/devices). */
@RunWith(RobolectricTestRunner::class)
class DeviceConversationTest {

    @Before
    fun setUp() {
        AppDriver.reset()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** The list and the conversation, opened with the Bluetooth permissions it asks for granted. */
    private fun start(): Pair<Activity, Pair<Activity, Intent>> {
        val list = list()
        val conversation = open(list, "Blood pressure reading")
        assertTrue(until { shadowOf(conversation.first).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.BLUETOOTH_SCAN) == true })
        answerPermission(conversation.first, true)
        return list to conversation
    }

    @Test
    fun bloodPressureAndWeightFromTheDevicesReachTheResult() {
        val (list, conversation) = start()
        val screen = conversation.first
        assertTrue(until { said(screen) == "Take your reading now." })
        assertTrue(until(30.0) { said(screen) == "Stand still on the scale." })
        speak(screen)
        assertEquals("Thank you, your readings are saved.", said(screen))
        close(list, conversation)
        val answers = ConversationDriver.reportAnswers()
        val bp = JSONObject(answers["blood_pressure"]!!).getJSONObject("measurements")
        assertEquals(118, bp.getJSONObject("systolic").getInt("value"))
        assertEquals(76, bp.getJSONObject("diastolic").getInt("value"))
        assertEquals("72.4", JSONObject(answers["weight"]!!).getJSONObject("measurements").getJSONObject("weight").getString("value"))
    }

    @Test
    fun cancellingTheWaitForADeviceTakesTheFailureBranch() {
        // No device nearby: the stand-ins find their data files in an empty folder.
        val stubs = System.getProperty("evvavel.stubs.dir")
        System.setProperty("evvavel.stubs.dir", Files.createTempDirectory("no-devices").toString())
        try {
            val (list, conversation) = start()
            val screen = conversation.first
            assertTrue(until { said(screen) == "Switch on your monitor." })
            tap(screen, "Cancel")
            speak(screen)
            assertEquals("I could not get a reading from your device.", said(screen))
            close(list, conversation)
            val answers = ConversationDriver.reportAnswers()
            assertEquals("cancelled", answers["scan_bp"])
            assertEquals(null, answers["blood_pressure"])
        } finally {
            if (stubs == null) System.clearProperty("evvavel.stubs.dir") else System.setProperty("evvavel.stubs.dir", stubs)
        }
    }
}
