/*
 * Drives an iHealth HS4 Bluetooth scale through the iHealth SDK for a state machine: license
 * authentication, scanning, connecting and one weight reading, each reported through
 * sendDeviceResult. Two SDK callback objects turn scan, connection and measurement events into
 * Messages for a single Handler, which does all result handling and updates the shared fields
 * discoveredDevice and isMeasuring. A typical order is devicePrepareDeviceSDK, deviceScan
 * (registers the scan callback and starts discovery), devicePair (connects to the address the scan
 * stored) and deviceRead (registers the read callback and starts a measurement). Registered
 * callback ids use 0 to mean not registered, and removeDeviceNotifications resets them to 0 after
 * a result, error or cancel so the next scan or read registers again.
 */
package com.evvavel.devices

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import com.google.gson.GsonBuilder
import com.ihealth.communication.control.Hs4Control
import com.ihealth.communication.manager.DiscoveryTypeEnum
import com.ihealth.communication.manager.iHealthDevicesCallback
import com.ihealth.communication.manager.iHealthDevicesManager
import com.evvavel.sdk.logic.StateMachine
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject
import org.json.JSONTokener

class DeviceIHealthHS4(stateMachine: StateMachine, context: Context) : Device(stateMachine, context)  {
    /**
     * Message codes that the SDK callbacks set as Message.what for the handler's dispatch.
     */
    companion object {
        val HANDLER_SCAN = 101
        val HANDLER_CONNECTED = 102
        val HANDLER_DISCONNECT = 103
        val HANDLER_CONNECT_FAIL = 104
        val HANDLER_READ_RESULT = 105
        val HANDLER_READ_ERROR = 106
        /**
         * Pounds per kilogram, used when turning the scale's value into the reported weight.
         */
        val KGS_TO_LBS_CONVERSION = 2.20462247604
    }

    init {
        deviceModel = "iHealth"
        deviceType = "HS4S"
    }


    private var deviceControl: Hs4Control? = null
    private var isMeasuring = false
    private var readCallbackId: Int = 0
    private var scanCallbackId: Int = 0
    /**
     * MAC address from the latest scan callback, or empty when none is known; devicePair connects
     * only when it is non-empty and handleDisconnect clears it.
     */
    private var discoveredDevice: String = ""

    /**
     * Scan and connection events, copied into a Bundle and handed to iHealthDevicesCallbackHandler
     * so the handler does the processing.
     */
    private val iHealthScanCallback = object : iHealthDevicesCallback() {
        override fun onScanDevice(mac: String, deviceType: String, rssi: Int) {
            val bundle = Bundle()
            bundle.putString("mac", mac)
            bundle.putString("type", deviceType)
            bundle.putInt("rssi", rssi)
            val message = Message()
            message.what = HANDLER_SCAN
            message.data = bundle
            iHealthDevicesCallbackHandler.sendMessage(message)
        }

        override fun onDeviceConnectionStateChange(mac: String, deviceType: String, status: Int, errorID: Int, manufactorData: MutableMap<*, *>?) {
            val bundle = Bundle()
            bundle.putString("mac", mac)
            bundle.putString("type", deviceType)
            val message = Message()
            // 1 = connected, 2 = disconnected, 3 = connection failed
            when (status) {
                // A status outside 1 to 3 leaves what at 0, which no handler branch matches, so
                // that message is ignored.
                1 -> message.what = HANDLER_CONNECTED
                2 -> message.what = HANDLER_DISCONNECT
                3 -> message.what = HANDLER_CONNECT_FAIL
            }
            message.data = bundle
            iHealthDevicesCallbackHandler.sendMessage(message)
        }

        override fun onScanError(reason: String, latency: Long) {
            // A scan error unregisters both callbacks before reporting, so a later deviceScan has
            // to register again.
            removeDeviceNotifications()
            sendDeviceResult(DeviceResult("failure", "SCAN_ERROR_RECEIVED", description = "", timespent = elapsedTime().toString(), sendingState = DeviceState.DEVICE_SCAN))
        }

        override fun onScanFinish() {
            if (discoveredDevice.isEmpty()) { // Keep scanning until a device is found
                // Discovery restarts after every finished scan while no address is stored, so
                // scanning runs on until a device is reported or the callback is removed.
                iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.HS4)
            }
        }

    }

    /**
     * Measurement notifications; the message is JSON text and the action string picks between a
     * live value, a final result and an error.
     */
    private val iHealthReadCallback = object : iHealthDevicesCallback() {
        override fun onDeviceNotify(mac: String, deviceType: String, action: String, message: String) {
            val tokener = JSONTokener(message)
            if (action == "live_data_hs") {
                val o = tokener.nextValue()
                val jo = if (o is JSONObject) o else null
                // Live readings are only logged; jo is null when the payload is not a JSON object,
                // and the log then shows null.
                Log.d("EvvavelDevices - HS4", "weight: " + jo?.getDouble("value"))
            }
            else if (action == "online_result_hs") {
                sendReadMessage(tokener, this@DeviceIHealthHS4, HANDLER_READ_RESULT)
            }
            else if (action == "error_hs") {
                sendReadMessage(tokener, this@DeviceIHealthHS4, HANDLER_READ_ERROR)
            }
        }

        // Parses the JSON and passes it as Message.obj; anything that is not a JSONObject is sent
        // as null, so the handler branch finds no result.
        private fun sendReadMessage(tokener: JSONTokener, hs4: DeviceIHealthHS4, what: Int) {
            val message = Message()
            val o = tokener.nextValue()
            message.what = what
            message.obj = if (o is JSONObject) o else null
            hs4.iHealthDevicesCallbackHandler.sendMessage(message)
        }
    }

    /**
     * All result reporting happens here, on the looper of the thread that created this Handler,
     * not inside the SDK callbacks.
     */
    private val iHealthDevicesCallbackHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when(msg.what) {
                HANDLER_SCAN -> {
                    val data = msg.data
                    val device = data.getString("mac")
                    // Each scan callback overwrites the stored address, so the last device
                    // reported is the one devicePair connects to.
                    discoveredDevice = device ?: ""
                    sendDeviceResult(DeviceResult("success", value = "", description = "", timespent = "", sendingState = DeviceState.DEVICE_SCAN))
                }
                HANDLER_CONNECTED -> {
                    // While a measurement is running, connection events do not report pairing
                    // again.
                    if (!isMeasuring) {
                        if (checkForDeviceConnection()) {
                            // Discovery stops once the SDK lists at least one HS4, so onScanFinish
                            // does not keep starting new scans.
                            iHealthDevicesManager.getInstance().stopDiscovery()
                            sendDeviceResult(DeviceResult("success", value = "", description = "", timespent = "", sendingState = DeviceState.DEVICE_PAIR))
                        }
                    }
                }
                HANDLER_DISCONNECT -> handleDisconnect(msg)
                HANDLER_CONNECT_FAIL -> handleDisconnect(msg)
                HANDLER_READ_RESULT -> {

                    val jsonResult = msg.obj as? JSONObject
                    if (jsonResult != null) {
                        val kgs = jsonResult.getDouble("value")
                        // Worked example: 70 kg gives 154.3235733..., times 10 is 1543.23...,
                        // floor gives 1543, and dividing by 10 reports 154.3.
                        var lbs = (kgs * KGS_TO_LBS_CONVERSION)

                        // Truncate to one decimal place
                        lbs = Math.floor(lbs * 10) / 10

                        // getString throws if the result has no dataID, and this call sits outside
                        // the try below.
                        val dataID = jsonResult.getString("dataID")

                        val report = HS4WeightReport()
                        report.device_model = "iHealth"
                        report.device_type = "HS4S"
                        report.measurements.weight.value = lbs.toString()
                        report.measurements.weight.units = "lbs"
                        report.measurements.data_id = dataID
                        var deviceResult: DeviceResult
                        try {
                            val gson = GsonBuilder().setPrettyPrinting().create()
                            val weightString = gson.toJson(report)
                            deviceResult = DeviceResult("success", weightString, description = "", timespent = elapsedTime().toString(), sendingState = DeviceState.DEVICE_READ)
                        } catch (e: Exception) {
                            deviceResult = DeviceResult("failure", value = "READ_ERROR_RECEIVED", description = "Exception when parsing weight result from scale", timespent = elapsedTime().toString(), sendingState = DeviceState.DEVICE_READ)
                        }
                        // Cleared before the result goes out, so a deviceRead made after this
                        // result starts a new measurement.
                        isMeasuring = false
                        sendDeviceResult(deviceResult)
                        // Unregistering both callbacks ends this reading; a new deviceRead
                        // registers the read callback again.
                        removeDeviceNotifications()

                    }
                }
                HANDLER_READ_ERROR -> {
                    removeDeviceNotifications()
                    val json = msg.obj as? JSONObject
                    // When obj is not a JSONObject, the code becomes 0 and the message empty,
                    // which readErrorToDeviceResult maps to READ_ERROR_RECEIVED with a generic
                    // description.
                    val error = json?.getInt("error_num") ?: 0
                    val message = json?.getString("error_description") ?: ""
                    val result = readErrorToDeviceResult(error, message)
                    result.timespent = elapsedTime().toString()
                    result.sendingState = DeviceState.DEVICE_READ
                    isMeasuring = false
                    sendDeviceResult(result)
                }
            }
        }
    }

    /**
     * Authenticates the SDK with a license read from the app assets; a missing or unreadable asset
     * gives the IOException failure instead of an authentication attempt.
     */
    override fun devicePrepareDeviceSDK(): DeviceResult {
        try {
            val inputStream: InputStream = context.assets.open("air_com_evvavel_android.pem")
            // The buffer is sized from available() and filled by one read() call before being
            // passed to the SDK.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            val authSuccess = iHealthDevicesManager.getInstance().sdkAuthWithLicense(buffer)
            return if (authSuccess) {
                DeviceResult("success", value = "", description = "", timespent = "", sendingState = DeviceState.DEVICE_PREPARE)
            } else {
                DeviceResult("failure", value = "PREPARE_SDK_AUTHENTICATION_FAILED", description = "iHealth SDK authentication error", timespent = elapsedTime().toString(), sendingState = DeviceState.DEVICE_PREPARE)
            }
        } catch (e: IOException) {
            return DeviceResult("failure", value = "PREPARE_SDK_AUTHENTICATION_FAILED", description = "No pem file found", timespent = elapsedTime().toString(), sendingState = DeviceState.DEVICE_PREPARE)
        }
    }

    /**
     * Succeeds only when the SDK already lists a connected HS4, and first clears isMeasuring so a
     * later read is not blocked by an old measurement.
     */
    override fun devicePrepareBluetoothPair(): DeviceResult {
        isMeasuring = false
        if (checkForDeviceConnection()) {
            return DeviceResult("success", value = "", description = "", timespent = "", sendingState = DeviceState.DEVICE_PREPARE)
        }
        return DeviceResult("failure", value = "PREPARE_DEVICE_NOT_PAIRED", description = "Device not paired", timespent = elapsedTime().toString(), sendingState = DeviceState.DEVICE_PREPARE)
    }

    override fun deviceStart(buttonCancelText: String, timeout: Int) {

    }

    override fun deviceScan(buttonCancelText: String, timeout: Int) {
        super.deviceScan(buttonCancelText, timeout)

        // Registers the scan callback only once per cycle; removeDeviceNotifications resets the id
        // so the next scan registers it again.
        if (scanCallbackId == 0)
        {
            scanCallbackId = iHealthDevicesManager.getInstance().registerClientCallback(iHealthScanCallback)
            iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(scanCallbackId, "HS4")
        }

        // If an HS4 is already connected, scanning is skipped and success is reported at once.
        if (checkForDeviceConnection()) {
            sendDeviceResult(DeviceResult("success", value = "", description = "", timespent = "", sendingState = DeviceState.DEVICE_SCAN))
        }
        else {
            // Start scanning
            iHealthDevicesManager.getInstance().startDiscovery(DiscoveryTypeEnum.HS4)
        }
    }

    override fun devicePair(buttonCancelText: String, timeout: Int) {
        super.devicePair(buttonCancelText, timeout)
        if (checkForDeviceConnection()) {
            sendDeviceResult(DeviceResult("success", value = "", description = "", timespent = "", sendingState = DeviceState.DEVICE_PAIR))
        }
        else if (discoveredDevice.length > 0) {
            // Connects to the stored address; success or failure comes back through
            // onDeviceConnectionStateChange and the handler, not from this call.
            iHealthDevicesManager.getInstance().connectDevice("", discoveredDevice, "HS4")
        }
    }

    override fun deviceRead(buttonCancelText: String, timeout: Int) {
        super.deviceRead(buttonCancelText, timeout)
        // Uses the first HS4 the SDK lists; if the list is empty, deviceControl keeps any control
        // obtained by an earlier read.
        val devices: List<String> = iHealthDevicesManager.getInstance().hs4Devices
        val device = devices.getOrNull(0)
        if (!device.isNullOrEmpty()) {
            deviceControl = iHealthDevicesManager.getInstance().getHs4Control(device)
        }

        if (deviceControl == null) {
            sendDeviceResult(DeviceResult("failure", value = "READ_DEVICE_NOT_FOUND", description = "Device not found at readWeight", timespent = elapsedTime().toString(), sendingState = DeviceState.DEVICE_READ))
            return
        }

        // A second deviceRead during a measurement neither registers again nor starts another
        // measurement.
        if (!isMeasuring) {
            if (readCallbackId == 0) {
                readCallbackId = iHealthDevicesManager.getInstance().registerClientCallback(iHealthReadCallback)
            }
            deviceControl!!.measureOnline(2, 123)
            isMeasuring = true
        }
    }

    override fun cancel() {
        super.cancel()
        isMeasuring = false
        removeDeviceNotifications()
    }

    /**
     * Maps the scale's error number to a result code and keeps the device message as the
     * description; 14 gives READ_TIMEOUT, and 0 or any number above 14 gives READ_ERROR_RECEIVED.
     */
    private fun readErrorToDeviceResult(err: Int, message: String): DeviceResult {
        Log.d("EvvavelDevices - HS4", "error: " + err + " message: " + message)
        val result = DeviceResult("failure", description = message)
        when(err) {
            1 -> result.value = "READ_LOW_BATTERY"
            2 -> result.value = "READ_FAILED_TO_INITIALIZE"
            3 -> result.value = "READ_MAX_WEIGHT_EXCEEDED"
            4 -> result.value = "READ_NO_STEADY_READING"
            5 -> result.value = "READ_CONNECTION_ERROR"
            6 -> result.value = "READ_BODY_MOVEMENT"
            7 -> result.value = "READ_INVALID_READING"
            8 -> result.value = "READ_MEMORY_ACCESS_ERROR"
            9 -> result.value = "READ_NO_MEMORY_ERROR"
            10 -> result.value = "READ_DISCONNECTED"
            11 -> result.value = "READ_COMMUNICATION_ERROR"
            12 -> result.value = "READ_ERROR_RECEIVED"
            13 -> result.value = "READ_ERROR_RECEIVED"
            14 -> result.value = "READ_TIMEOUT"
            else -> {
                result.value = "READ_ERROR_RECEIVED"
                // The else branch is the only one that swaps an empty message for a generic
                // description; codes 1 to 14 keep whatever message came in.
                result.description = if (message.isEmpty()) "Unknown device error occurred" else message
            }
        }
        return result
    }

    /**
     * Used for both disconnects and failed connections; it resets the measuring flag and the
     * stored address so the next pair needs a new scan.
     */
    private fun handleDisconnect(msg: Message?) {
        isMeasuring = false
        discoveredDevice = ""
        var result = DeviceResult("failure", value = "PREPARE_ERROR_RECEIVED", description = "In handleDisconnect msg was null", timespent = elapsedTime().toString(), sendingState = state)
        if (msg != null) {
            // Connection messages carry their data in a Bundle, not in obj, so here json is null
            // and the result becomes READ_ERROR_RECEIVED with the generic description.
            val json = msg.obj as? JSONObject
            val error = json?.getInt("error_num") ?: 0
            val message = json?.getString("error_description") ?: ""
            result = readErrorToDeviceResult(error, message)
            result.timespent = elapsedTime().toString()
            // The failure is tagged with the current state rather than a fixed one, so it lands on
            // whichever step was running.
            result.sendingState = state
        }
        sendDeviceResult(result)
        removeDeviceNotifications()
    }

    private fun removeDeviceNotifications() {
        iHealthDevicesManager.getInstance().unRegisterClientCallback(scanCallbackId)
        iHealthDevicesManager.getInstance().unRegisterClientCallback(readCallbackId)
        // Resetting the ids to 0 is what lets deviceScan and deviceRead register their callbacks
        // again.
        scanCallbackId = 0
        readCallbackId = 0
    }

    /**
     * Counts as connected when the SDK lists any HS4 device, whatever address was stored during
     * scanning.
     */
    private fun checkForDeviceConnection(): Boolean {
        val devices: List<String> = iHealthDevicesManager.getInstance().hs4Devices
        return !devices.isEmpty()
    }

}
