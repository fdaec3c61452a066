/*
 * Robolectric tests of the blood pressure conversation against a simulated monitor and scale,
 * whose readings come from data files under the stubs folder, with Bluetooth switched on before
 * each test. Two tests run the whole conversation: one finds readings, the other uses an empty
 * data folder so no device is found. The other tests call the app's shared device manager directly
 * with a Mockito StateMachine and read the results it was handed from the recorded receivedResult
 * calls. The evvavel.stubs.dir property selects the data folder, and the pairing file in the app's
 * files folder holds the monitor's saved address, so tests set whichever of these they rely on
 * before asking for a device.
 */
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
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.logic.StateMachine
import com.evvavel.sdk.utils.LibUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockingDetails
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.io.File
import java.nio.file.Files

/** The blood pressure conversation with the simulated Omron monitor and scale (stubs/data/devices), and what the device manager reports. */
@RunWith(RobolectricTestRunner::class)
class DeviceConversationTest {

    @Before
    fun setUp() {
        AppDriver.reset()
        // Bluetooth is on for every test; one test later marks the phone as having no Bluetooth
        // support.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /** The list and the conversation, opened with the Bluetooth permissions it asks for granted. */
    private fun start(): Pair<Activity, Pair<Activity, Intent>> {
        val list = list()
        val conversation = open(list, "Blood pressure reading")
        // The Bluetooth request comes after the microphone request that open already refused, so
        // waiting for BLUETOOTH_SCAN keeps answerPermission from answering the wrong request.
        assertTrue(until { shadowOf(conversation.first).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.BLUETOOTH_SCAN) == true })
        answerPermission(conversation.first, true)
        return list to conversation
    }

    /** The app's device manager reporting to a state machine that records the results. */
    private fun devices(): Pair<IDeviceManager, StateMachine> {
        val machine = mock(StateMachine::class.java)
        // Each call gives the shared device manager a new mock, so results() sees only the calls
        // made to that mock.
        LibUtils.deviceManager.initialize(machine, RuntimeEnvironment.getApplication())
        LibUtils.deviceManager.addDevice("Omron", "HEM9200T")
        return LibUtils.deviceManager to machine
    }

    /** The (status, value) of each result the state machine got, after the devices settle. */
    private fun StateMachine.results(): List<Pair<String?, String?>> {
        // Two seconds pass first so that results sent after the call returns are recorded; each
        // result map gives its __device_status and __device_value entries, or null for either one
        // that is absent.
        until(2.0) { false }
        return mockingDetails(this).invocations.filter { it.method.name == "receivedResult" }
            .map { (it.arguments[0] as Map<*, *>).let { r -> r["__device_status"] as String? to r["__device_value"] as String? } }
    }

    /** Runs [block] with the device stand-ins reading their data files under [dir]. */
    private fun withStubsIn(dir: File, block: () -> Unit) {
        // The previous value is restored in finally, or the property is cleared when it had none,
        // so the folder change does not carry over to later tests even if block throws.
        val stubs = System.getProperty("evvavel.stubs.dir")
        System.setProperty("evvavel.stubs.dir", dir.toString())
        try {
            block()
        } finally {
            if (stubs == null) System.clearProperty("evvavel.stubs.dir") else System.setProperty("evvavel.stubs.dir", stubs)
        }
    }

    /** The monitor's pairing as saved on the phone. */
    private fun pairedMonitor() = File(RuntimeEnvironment.getApplication().filesDir, "OmronHEM9200TID.txt")

    @Test
    fun bloodPressureAndWeightFromTheDevicesReachTheResult() {
        val (list, conversation) = start()
        val screen = conversation.first
        assertTrue(until { said(screen) == "Take your reading now." })
        // The scale prompt gets 30 seconds, more than until's default of 20, since it only comes
        // after the monitor's prompt.
        assertTrue(until(30.0) { said(screen) == "Stand still on the scale." })
        speak(screen)
        assertEquals("Thank you, your readings are saved.", said(screen))
        close(list, conversation)
        val answers = ConversationDriver.reportAnswers()
        // blood_pressure and weight are JSON strings inside the report; the pressures are read as
        // ints, while weight is compared as the text "72.4".
        val bp = JSONObject(answers["blood_pressure"]!!).getJSONObject("measurements")
        assertEquals(118, bp.getJSONObject("systolic").getInt("value"))
        assertEquals(76, bp.getJSONObject("diastolic").getInt("value"))
        assertEquals("72.4", JSONObject(answers["weight"]!!).getJSONObject("measurements").getJSONObject("weight").getString("value"))
    }

    @Test
    fun cancellingTheWaitForADeviceTakesTheFailureBranch() {
        // No device nearby: the stand-ins find their data files in an empty folder.
        withStubsIn(Files.createTempDirectory("no-devices").toFile()) {
            val (list, conversation) = start()
            val screen = conversation.first
            assertTrue(until { said(screen) == "Switch on your monitor." })
            // With no device found, the wait prompt stays on screen. Cancel takes the failure
            // branch, stored as "cancelled" for scan_bp with no blood_pressure answer.
            tap(screen, "Cancel")
            speak(screen)
            assertEquals("I could not get a reading from your device.", said(screen))
            close(list, conversation)
            val answers = ConversationDriver.reportAnswers()
            assertEquals("cancelled", answers["scan_bp"])
            assertEquals(null, answers["blood_pressure"])
        }
    }

    @Test
    fun requestsThatCannotRunAreReportedAndAPhoneWithoutBluetoothTakesTheFailureBranch() {
        val (devices, machine) = devices()
        // An empty model makes prepare report PREPARE_NOT_COMPATIBLE with no value. Once Bluetooth
        // support is removed, preparing the real model gives a failure result carrying the same
        // code.
        devices.devicePrepare("Omron", "", "ALL_PREPARATIONS")
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        devices.devicePrepare("Omron", "HEM9200T", "ALL_PREPARATIONS")
        assertEquals(listOf("PREPARE_NOT_COMPATIBLE" to null, "failure" to "PREPARE_NOT_COMPATIBLE"), machine.results())
        val list = list()
        val conversation = open(list, "Blood pressure reading")
        // A conversation opened on that phone must go straight to the no-reading message.
        assertTrue(until { said(conversation.first) == "I could not get a reading from your device." })
    }

    @Test
    fun aReadThatFailsReportsOnlyItsFailure() {
        // A monitor other than the paired one is not read, neither now nor at the next read.
        pairedMonitor().writeText("02:00:00:00:00:09")
        val (devices, machine) = devices()
        // The saved pairing names a different address than the one saved later in this test.
        // Prepare with PAIRING_ONLY still reports success with an empty value, and both reads fail
        // as not registered.
        devices.devicePrepare("Omron", "HEM9200T", "PAIRING_ONLY")
        // until(1.0) after each read lets its result arrive before the next read starts, which
        // keeps the order of the results fixed.
        repeat(2) { devices.deviceRead("Omron", "HEM9200T", "Cancel", 60); until(1.0) { false } }
        val notRegistered = "failure" to "READ_DEVICE_NOT_REGISTERED"
        assertEquals(listOf("success" to "", notRegistered, notRegistered), machine.results())
        // A reading older than the step's time allows is reported as historical, and only so.
        val old = Files.createTempDirectory("old-reading").toFile()
        // This copies the stub bp.json with secondsAgo changed from 0 to 3600, so the reading is
        // too old for the 60 passed to deviceRead.
        File(old, "data/devices").apply { mkdirs() }.resolve("bp.json").writeText(File(System.getProperty("evvavel.stubs.dir", "stubs"),
            "data/devices/bp.json").readText().replace("\"secondsAgo\": 0", "\"secondsAgo\": 3600"))
        withStubsIn(old) {
            pairedMonitor().writeText("02:00:00:00:00:01")
            // A fresh setup with its own mock, so only this part's results are compared.
            val (again, recorder) = devices()
            again.devicePrepare("Omron", "HEM9200T", "PAIRING_ONLY")
            again.deviceRead("Omron", "HEM9200T", "Cancel", 60)
            assertEquals(listOf("success" to "", "failure" to "READ_HISTORICAL_MEASUREMENTS_RECEIVED"), recorder.results())
        }
    }

    @Test
    fun resetAfterARestartForgetsThePairedMonitor() {
        pairedMonitor().writeText("02:00:00:00:00:01")
        val (devices, machine) = devices()
        // With a pairing saved, reset reports exactly one result, a success, and deletes the
        // pairing file.
        devices.deviceReset("Omron", "HEM9200T")
        assertEquals("success", machine.results().single().first)
        assertFalse(pairedMonitor().exists())
    }
}
