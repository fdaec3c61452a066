package com.evvavel.sdk.devices

import android.content.Context
import com.evvavel.sdk.logic.StateMachine

/**
 * Interface for device management.
 */
interface IDeviceManager {

    /**
     * Initialize device manager and pass state machine.
     */
    fun initialize(stateMachine: StateMachine, context: Context)

    /**
     * User cancelled device wait.
     */
    fun userCancelledDeviceWait()

    /**
     * Signals cancelling of an action.
     */
    fun handleCancel()

    /**
     * Command to pair the device
     */
    fun devicePair(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int)

    /**
     * Command to read the device
     */
    fun deviceRead(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int)

    /**
     * Command to reset the device
     */
    fun deviceReset(deviceModel: String, deviceType: String)

    /**
     * Command to start devices
     */
    fun deviceStart(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int)

    /**
     * Command to scan for devices
     */
    fun deviceScan(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int)

    /**
     * Command to add a device
     */
    fun addDevice(deviceModel: String, deviceType: String): Boolean

    /**
     * Command to prepare devices
     */
    fun devicePrepare(deviceModel: String, deviceType: String, preparationsType: String)
}
