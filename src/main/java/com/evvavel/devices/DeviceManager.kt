/*
 * Registers device handlers and forwards prepare, scan, pair, start, read and reset requests to
 * the handler that matches a model and type. initialize must run before addDevice or any request,
 * because the state machine and context are lateinit and each new handler is given them. Lookup
 * compares the model ignoring case but compares only the first two letters of the type. A request
 * with no matching handler gets a "__device_status" code sent straight to the state machine, and
 * cancellation goes to every registered handler.
 */
package com.evvavel.devices

import android.app.Application
import android.content.Context
import com.ihealth.communication.manager.iHealthDevicesManager
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.logic.StateMachine

internal class DeviceManager : IDeviceManager {

    constructor(application: Application) {
        // The iHealth SDK manager is initialized with the application as soon as a DeviceManager
        // is constructed, before initialize is called.
        iHealthDevicesManager.getInstance().init(application, 2, 2)
    }

    private lateinit var stateMachine: StateMachine
    private lateinit var context: Context
    private val devices = ArrayList<Device>()

    override fun initialize(stateMachine: StateMachine, context: Context) {
        this.stateMachine = stateMachine
        this.context = context
    }

    /**
     * Only three model and type pairs are recognised, compared ignoring case; any other pair
     * returns false and leaves the list unchanged. A fresh handler is built on each call. If an
     * entry already equals it, that entry is kept and given the current state machine, and the new
     * handler is dropped.
     */
    override fun addDevice(deviceModel: String, deviceType: String):Boolean {
        var theDevice: Device?

        // determine the device
        theDevice = if ((deviceModel.equals("Omron",true)) && (deviceType.equals("HEM9200T",true))) {
            DeviceOmronHEM9200T(stateMachine, context)
        } else if ((deviceModel.equals("iHealth",true)) && (deviceType.equals("HS4S",true))) {
            DeviceIHealthHS4(stateMachine, context)
        } else if ((deviceModel.equals("Omron",true)) && (deviceType.equals("HN290T",true))) {
            DeviceOmronHN290T(stateMachine, context)
        } else {
            return false
        }

        var deviceAlreadyExist = false;
        devices.forEach { device ->
            if (device == theDevice)
            {
                device.setStateMachine(stateMachine);
                deviceAlreadyExist = true;
            }
        }
        if (!deviceAlreadyExist)
            devices.add(theDevice);

        return true
    }

    override fun devicePrepare(deviceModel: String, deviceType: String, preparationsType: String) {
        getDevice(deviceModel, deviceType)?.devicePrepare(preparationsType)
                ?: sendResult("__device_status", "PREPARE_NOT_COMPATIBLE")
    }

    /**
     * Returns the first registered handler whose model matches ignoring case and whose type shares
     * its first two letters ignoring case. For example, "hs4" finds the "HS4S" handler, and "HN"
     * finds HN290T but not HEM9200T. It returns null when nothing matches, and the callers turn
     * that into an error status.
     */
    private fun getDevice(deviceModel: String?, deviceType: String?): Device? {
        devices.forEach { device ->
            if (device.deviceModel.equals(deviceModel, true)) {
                if (device.deviceType?.take(2).equals(deviceType?.take(2), true)) {
                    return device;
                }
            }
        }
        return null;
    }

    private fun sendResult(key: String, result: String) {
        // A one-entry map is sent, using the same "__device_status" key that DeviceResult.compose
        // fills.
        stateMachine.receivedResult(object : HashMap<String, String>() {
            init {
                put(key, result)
            }
        })
    }

    override fun deviceScan(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int) {
        getDevice(deviceModel, deviceType)?.deviceScan(buttonCancelText, timeout)
                ?: sendResult("__device_status", "SCAN_INVALID_DEVICE_MODEL_OR_TYPE")
    }

    override fun devicePair(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int) {
        getDevice(deviceModel, deviceType)?.devicePair(buttonCancelText, timeout)
                ?: sendResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
    }

    override fun deviceStart(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int) {
        getDevice(deviceModel, deviceType)?.deviceStart(buttonCancelText, timeout)
                ?: sendResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
    }

    override fun deviceRead(deviceModel: String, deviceType: String, buttonCancelText: String, timeout: Int) {
        getDevice(deviceModel, deviceType)?.deviceRead(buttonCancelText, timeout)
                ?: sendResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
    }

    override fun deviceReset(deviceModel: String, deviceType: String) {
        getDevice(deviceModel, deviceType)?.deviceReset()
                ?: sendResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
    }

    override fun handleCancel() {
        devices.forEach { device -> device.cancel() }
    }

    /**
     * Every handler is cancelled, but only the first handler's elapsed time is reported. With
     * handlers at 12 and 30 the result carries "12", and with none it carries "0".
     */
    override fun userCancelledDeviceWait() {
        val seconds = ArrayList<String>()
        devices.forEach { device ->
            seconds.add(device.elapsedTime().toString())
            device.cancel()
        }
        val time = if (seconds.count() > 0) seconds.first() else "0"
        val result = DeviceResult("cancelled", "", "User canceled device waiting", time)
        stateMachine.receivedResult(result.compose());
    }
}
