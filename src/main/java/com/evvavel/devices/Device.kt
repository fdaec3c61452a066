/*
 * Runs a device through preparation checks and timed phases (scan, pair, start, read), and reports
 * each outcome to a StateMachine as a composed DeviceResult. Each phase method sets `state` and
 * arms one Timer. When that timer fires, its callback moves to the main looper, records the
 * elapsed time and sends a result carrying the fail event. Every result goes out through
 * sendDeviceResult. It drops results after cancel, turns a result stamped for another state into a
 * synchronization failure, stops the timer and forwards the result. The preparation steps and
 * phase methods are open for subclasses to override.
 */
package com.evvavel.devices

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.evvavel.sdk.logic.StateMachine
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt

/**
 * General Device class
 */
open class Device(private var stateMachine: StateMachine, protected val context: Context) {

    /**
     * Current phase, which sendDeviceResult compares each result against; CANCELED silences all
     * results until a phase method sets a new state.
     */
    var state: DeviceState? = null
    var timerStartTimeInMillis: Long = 0
    /**
     * Only stopTimer updates this, inside the timer callback, so elapsedTime stays 0 until some
     * timer has fired.
     */
    var elapsedTimeinMillis: Long = 0
    /**
     * Replaced on every setTimer call, because a java.util.Timer cannot schedule again once it has
     * been cancelled.
     */
    var timer = Timer()

    var deviceModel: String? = null
    var deviceType: String? = null

    /**
     * In seconds; each phase method overwrites it with the value it was given.
     */
    var timeout: Int = 180

    /**
     * Two devices are equal when they have the same runtime class, deviceModel and deviceType;
     * hashCode uses the same two fields, so equal devices hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Device

        if (deviceModel != other.deviceModel) return false
        if (deviceType != other.deviceType) return false

        return true
    }

    fun setStateMachine(stateMachine: StateMachine) {
        this.stateMachine = stateMachine
    }

    override fun hashCode(): Int {
        var result = deviceModel?.hashCode() ?: 0
        // A null field counts as 0, so a device with both fields null hashes to 0.
        result = 31 * result + (deviceType?.hashCode() ?: 0)
        return result
    }

    /**
     * Each block runs only if every earlier step succeeded, and a failure is sent at once, which
     * skips the remaining blocks. If all steps pass, the pairing block forces a send, so a known
     * operation yields exactly one result.
     */
    fun devicePrepare(operations: String?) {
        state = DeviceState.DEVICE_PREPARE

        // Starts as success so that the first block in the chain runs.
        var prepareResult: DeviceResult = DeviceResult("success") // by default success
        prepareResult.sendingState = DeviceState.DEVICE_PREPARE

        fun devicePrepareCheckCompatibilityBlock() {
            if (prepareResult.wasSuccess) {
                prepareResult = devicePrepareCheckCompatibility()
                prepareResult.sendingState = DeviceState.DEVICE_PREPARE
                handleDevicePrepareResult(prepareResult, false)
            }
        }

        fun devicePrepareBluetoothOnBlock() {
            if (prepareResult.wasSuccess) {
                prepareResult = devicePrepareBluetoothOn()
                prepareResult.sendingState = DeviceState.DEVICE_PREPARE
                handleDevicePrepareResult(prepareResult, false)
            }
        }

        fun devicePrepareBluetoothPermissionsBlock() {
            if (prepareResult.wasSuccess) {
                prepareResult = devicePrepareBluetoothPermissions()
                prepareResult.sendingState = DeviceState.DEVICE_PREPARE
                handleDevicePrepareResult(prepareResult, false)
            }
        }

        fun devicePrepareDeviceSDKBlock() {
            if (prepareResult.wasSuccess) {
                prepareResult = devicePrepareDeviceSDK()
                prepareResult.sendingState = DeviceState.DEVICE_PREPARE
                handleDevicePrepareResult(prepareResult, false)
            }
        }

        fun devicePrepareBluetoothPairBlock() {
            if (prepareResult.wasSuccess) {
                prepareResult = devicePrepareBluetoothPair()
                prepareResult.sendingState = DeviceState.DEVICE_PREPARE
                handleDevicePrepareResult(prepareResult, true)
            }
        }

        // "PAIRING_ONLY" skips the compatibility, Bluetooth-on and permission checks; any other
        // value, null included, is reported as "No such operation".
        when (operations) {
            "ALL_PREPARATIONS" -> {
                devicePrepareCheckCompatibilityBlock(); devicePrepareBluetoothOnBlock(); devicePrepareBluetoothPermissionsBlock(); devicePrepareDeviceSDKBlock(); devicePrepareBluetoothPairBlock()
            }
            "PAIRING_ONLY" -> {
                devicePrepareDeviceSDKBlock(); devicePrepareBluetoothPairBlock()
            }
            else -> sendDeviceResult(
                DeviceResult(
                    "failure",
                    "PREPARE_ERROR_RECEIVED",
                    "No such operation",
                    elapsedTime().toString(),
                    DeviceState.DEVICE_PREPARE
                )
            )
        }
    }

    // device prepare subroutines
    protected open fun devicePrepareCheckCompatibility(): DeviceResult {
        return DeviceResult("success", "", "", "", DeviceState.DEVICE_PREPARE)
    }

    protected open fun devicePrepareBluetoothOn(): DeviceResult {
        // A device without Bluetooth has no adapter and is reported as not compatible.
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            ?: return DeviceResult("failure", "PREPARE_NOT_COMPATIBLE", "Bluetooth is not supported.", elapsedTime().toString(), DeviceState.DEVICE_PREPARE)
        // An adapter that exists but is switched off gives a separate failure code from a missing
        // adapter.
        val success = bluetoothAdapter.isEnabled
        if (!success)
            return DeviceResult(
                "failure",
                "PREPARE_BLUETOOTH_OFF",
                "Bluetooth is off.",
                elapsedTime().toString(),
                DeviceState.DEVICE_PREPARE
            )
        return DeviceResult("success", "", "", "", DeviceState.DEVICE_PREPARE)
    }

    /**
     * Both fine location and external storage write must be granted. The failure result has no
     * sendingState, but the calling block sets it to DEVICE_PREPARE.
     */
    protected open fun devicePrepareBluetoothPermissions(): DeviceResult {
        val locationStatus =
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val storageStatus = ActivityCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val success = locationStatus == PackageManager.PERMISSION_GRANTED &&
                storageStatus == PackageManager.PERMISSION_GRANTED

        if (!success) {
            return DeviceResult("failure", "PREPARE_NEED_PERMISSION")
        }
        return DeviceResult("success", "", "", "", DeviceState.DEVICE_PREPARE)
    }

    protected open fun devicePrepareDeviceSDK(): DeviceResult {
        return DeviceResult("success", "", "", "", DeviceState.DEVICE_PREPARE)
    }

    protected open fun devicePrepareBluetoothPair(): DeviceResult {
        return DeviceResult("success", "", "", "", DeviceState.DEVICE_PREPARE)
    }

    /**
     * Failures are always sent; a success is sent only when isForce is true, which only the
     * pairing step passes.
     */
    internal fun handleDevicePrepareResult(result: DeviceResult, isForce: Boolean) {
        if (!result.wasSuccess || isForce) {
            result.sendingState = DeviceState.DEVICE_PREPARE
            sendDeviceResult(result)
        }
    }

    /**
     * Arms the timeout before it records the new value, so the timer uses the argument directly.
     */
    open fun deviceScan(buttonCancelText: String, timeout: Int) {
        state = DeviceState.DEVICE_SCAN
        setTimer(timeout, "timeout", DeviceState.DEVICE_SCAN)
        this.timeout = timeout
    }

    open fun devicePair(buttonCancelText: String, timeout: Int) {
        state = DeviceState.DEVICE_PAIR
        setTimer(timeout, "timeout", DeviceState.DEVICE_PAIR)
        this.timeout = timeout
    }

    open fun deviceStart(buttonCancelText: String, timeout: Int) {
        state = DeviceState.DEVICE_START
        setTimer(timeout, "timeout", DeviceState.DEVICE_START)
        this.timeout = timeout
    }

    open fun deviceRead(buttonCancelText: String, timeout: Int) {
        state = DeviceState.DEVICE_READ
        setTimer(timeout, "timeout", DeviceState.DEVICE_READ)
        this.timeout = timeout
    }

    open fun deviceReset() {
        state = DeviceState.DEVICE_RESET
    }

    /**
     * The delay is the timeout in seconds times 1000, e.g. 180 gives 180000 ms. The task runs on
     * the Timer's own thread, so it posts to the main looper before touching state.
     */
    protected fun setTimer(timeout: Int, failEvent: String, sendingState: DeviceState) {
        cancelTimer()
        timer = Timer()
        timerStartTimeInMillis = System.currentTimeMillis()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The result keeps the sendingState of the phase that armed the timer. If the
                // state has changed by then, sendDeviceResult reports a synchronization error
                // instead.
                Handler(Looper.getMainLooper()).post(java.lang.Runnable {
                    Log.w("EvvavelDevices", "Timer triggered")
                    // Called before the result is built so that elapsedTime reflects this timer's
                    // run.
                    stopTimer()
                    sendDeviceResult(
                        DeviceResult(
                            failEvent,
                            "",
                            "Timed out with timer value $timeout",
                            elapsedTime().toString(),
                            sendingState
                        )
                    )
                })
            }
        }, timeout * 1000.toLong()) // seconds to milliseconds
    }

    protected fun stopTimer() {
        elapsedTimeinMillis = System.currentTimeMillis() - timerStartTimeInMillis
    }

    /**
     * Rounds to the nearest whole second, e.g. 2400 ms gives 2.
     */
    open fun elapsedTime(): Int {
        return (elapsedTimeinMillis / 1000.0).roundToInt()
    }

    /**
     * After this, no result from a pending timer or a subclass reaches the state machine until a
     * phase method changes the state.
     */
    open fun cancel() {

        cancelTimer()
        Log.w("EvvavelDevices", "setting state to DeviceState.CANCELED")
        state = DeviceState.CANCELED
        Log.w("EvvavelDevices", "done setting state to DeviceState.CANCELED")
    }

    private fun cancelTimer() {
        timer.cancel()
        // Removes the cancelled tasks from the timer's queue.
        timer.purge()
    }

    /**
     * Results arriving while cancelled are dropped without stopping the timer. A mismatch is
     * replaced by a failure: with state DEVICE_READ, a result stamped DEVICE_SCAN becomes
     * ERROR_SYNCHRONIZATION with "Received a result for state DEVICE_SCAN". A null on either side
     * is only logged, and the result passes through unchanged.
     */
    protected fun sendDeviceResult(deviceResult: DeviceResult) {
        var deviceResult = deviceResult
        if (state == DeviceState.CANCELED)
            return

        if (state != null && deviceResult.sendingState != null && state != deviceResult.sendingState) {
            val detailedMessage = "Received a result for state ${deviceResult.sendingState}"
            deviceResult = DeviceResult(
                "failure",
                "ERROR_SYNCHRONIZATION",
                detailedMessage,
                elapsedTime().toString()
            )
        } else if (state == null) {
            Log.w("EvvavelDevices", "state is null during sendingState")
        } else if (deviceResult.sendingState == null) {
            Log.w("EvvavelDevices", "deviceResult is null during sendingState")
        }

        // Stops a pending timeout so it cannot send a second result after this one.
        cancelTimer()
        stateMachine.receivedResult(deviceResult.compose())
    }
}
