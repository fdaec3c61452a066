/*
 * Connects one Bluetooth blood-pressure device, found by category, to the shared device state
 * machine through the OHQ library. The flow is: set up the SDK, load the registered address from a
 * per-device file, scan for an address, pair and save that address, then read measurements and
 * reset. Library callbacks are posted to a main-looper handler, so results are sent from the main
 * thread. deviceID, registeredDeviceID and bsoData are state shared across these steps. A read
 * fills bsoData through the data callback, then checks timestamps at completion, builds JSON and
 * sends one DeviceResult.
 */
package com.evvavel.devices

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvavel.devices.DeviceState.DEVICE_PREPARE
import com.evvavel.devices.DeviceState.DEVICE_READ
import com.evvavel.devices.DeviceState.DEVICE_RESET
import com.evvavel.sdk.logic.StateMachine
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import jp.co.ohq.ble.OHQDeviceManager
import jp.co.ohq.ble.enumerate.OHQCompletionReason
import jp.co.ohq.ble.enumerate.OHQConnectionState
import jp.co.ohq.ble.enumerate.OHQDataType
import jp.co.ohq.ble.enumerate.OHQDeviceCategory
import jp.co.ohq.ble.enumerate.OHQDeviceInfoKey
import jp.co.ohq.ble.enumerate.OHQMeasurementRecordKey
import jp.co.ohq.ble.enumerate.OHQSessionOptionKey
import jp.co.ohq.utility.Types
import org.json.JSONObject

/**
 * Open so a subclass can replace createJson or validResultsTimeoutMultiplier. init must run before
 * the prepare steps, because the file name and the scan category come from the fields it sets.
 */
open class DeviceOmron(stateMachine: StateMachine, context: Context) : Device(stateMachine, context){
    /**
     * Address of the device found in the current run. Once it is set, later scan callbacks are
     * ignored, and pairing and reading can use it.
     */
    private var deviceID: String? = null
    private var deviceManager: OHQDeviceManager? = null
    /**
     * Address loaded from or saved to the per-device file. A read scan accepts only a device whose
     * address equals this value.
     */
    private var registeredDeviceID: String? = null
    /**
     * The only category passed to every scan here. It stays Unknown until init is called.
     */
    private var category: OHQDeviceCategory = OHQDeviceCategory.Unknown
    /**
     * Recreated before each scan and each session. Library callbacks are posted to it so that
     * state changes and results happen on the main thread.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Filled by onDataReceived during a read and checked at pair and read completion. Nothing in
     * this class clears it, so fields from an earlier read stay until a later session overwrites
     * them.
     */
    internal var bsoData: BSOSessionData = BSOSessionData()
    /**
     * Worked example: with a timeout of 60 the allowed gap between device time and the newest
     * record is 1.2 * 60 = 72 seconds.
     */
    open val validResultsTimeoutMultiplier: Double = 1.2 // used to calculate valid timestamp timeout range in deviceRead

    /**
     * The model and type together name the saved-address file. For example, model "A" and type "B"
     * give "ABID.txt" in the app's files directory.
     */
    fun init(deviceModel: String, deviceType: String, category: OHQDeviceCategory) {
        this.deviceModel = deviceModel
        this.deviceType = deviceType
        this.category = category
    }

    /**
     * Creates the manager only once, so repeated prepares reuse it. deviceReset sets it back to
     * null, so prepare must run again after a reset. Any exception from init is reported as an
     * authentication failure.
     */
    override fun devicePrepareDeviceSDK(): DeviceResult {
        try {
            if (this.deviceManager == null) {
                this.deviceManager = OHQDeviceManager.init(context)
            }
        }
        catch (exception: Exception) {
            return DeviceResult("failure", "PREPARE_SDK_AUTHENTICATION_FAILED", "SDK authenticaiton failed", elapsedTime().toString(), DEVICE_PREPARE)
        }

        return DeviceResult("success", "", "", elapsedTime().toString(), DEVICE_PREPARE)
    }

    /**
     * Loads the registered address from the first line of the per-device file. If the file is
     * missing, empty or unreadable, registeredDeviceID keeps any value it already had in memory.
     * Fails with PREPARE_DEVICE_NOT_PAIRED when the result is null or an empty string.
     */
    override fun devicePrepareBluetoothPair(): DeviceResult {
        val fileName: String = this.deviceModel + this.deviceType + "ID"
        val file = File(context.filesDir, "$fileName.txt")
        // read a previously saved device ID, if any
        if (file.exists()) {
            val inputStream = FileInputStream(file)
            val lineList = mutableListOf<String>()
            try {
                // useLines closes the reader after all lines are collected. A read error is only
                // logged, which leaves lineList partly filled or empty.
                inputStream.bufferedReader().useLines { lines -> lines.forEach { lineList.add(it) } }
            } catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not read file: $fileName.txt")
            }
            // Only the first line is used; any further lines are ignored.
            if (lineList.size >= 1) {
                registeredDeviceID = lineList[0]
            }
        }
        if (registeredDeviceID == null || registeredDeviceID == "") {
            // Clearing deviceID here makes a later read rescan instead of using a stale address.
            deviceID = null
            return DeviceResult("failure", "PREPARE_DEVICE_NOT_PAIRED", "Device not paired", elapsedTime().toString(), DEVICE_PREPARE)
        }

        return DeviceResult("success", "", "", elapsedTime().toString(), DEVICE_PREPARE)
    }

    /**
     * Nothing is returned here; the scan result is sent later from the found-device callback.
     */
    override fun deviceScan(buttonCancelText: String, timeout: Int) {
        super.deviceScan(buttonCancelText, timeout)
        deviceScanForDevice()
    }

    private fun deviceScanForDevice() {
        handler = Handler(Looper.getMainLooper())

        val categories: MutableList<OHQDeviceCategory> = ArrayList()
        categories.add(category)

        // Each found-device callback is posted to the main thread. The completion callback only
        // logs, so a scan that ends without a usable address sends no result from this class.
        deviceManager?.scanForDevicesWithCategories(categories, { data: Map<OHQDeviceInfoKey, Any> -> handler.post { handleDeviceScanObserver(data) }}, {reason: OHQCompletionReason -> deviceScanForDeviceOnCompletion(reason)})
    }

    private fun deviceScanForDeviceOnCompletion(reason: OHQCompletionReason) {
        Log.w("EvvavelDevices", "scanForDevicesWithCategory completion, reason: $reason")
    }

    // called when device found
    private fun handleDeviceScanObserver(hashMap: Map<OHQDeviceInfoKey, Any>) {
        if (deviceID != null) return

        if (!hashMap.containsKey(OHQDeviceInfoKey.AddressKey)) {
            Log.w("EvvavelDevices", "Device data does not contain an address")
            return
        }

        try {
            deviceID = hashMap[OHQDeviceInfoKey.AddressKey] as String
        }
        catch (e: Exception) {
            Log.w("EvvavelDevices", "encountered error when attempting to get Omron BP id: $e")
        }

        // device found
        if (deviceID != null) {
            // need to stop scan when devices found so as to not get dups
            deviceManager?.stopScan()
            sendDeviceResult(DeviceResult("success", "", "", elapsedTime().toString(), DeviceState.DEVICE_SCAN))
        }
    }

    override fun devicePair(buttonCancelText: String, timeout: Int) {
        super.devicePair(buttonCancelText, timeout)
        devicePairConnectDevice()
    }

    /**
     * Needs deviceID from a scan; without one it sends PAIR_ERROR_RECEIVED at once. The session
     * runs with the non-read options. Data and connection states are only logged, and completion
     * is posted to handleDevicePairCompletion.
     */
    private fun devicePairConnectDevice() {
        if (deviceID == null) {
            val deviceResult = DeviceResult("failure", "PAIR_ERROR_RECEIVED", "device ID not set when pairing attempted", elapsedTime().toString(), DeviceState.DEVICE_PAIR)
            sendDeviceResult(deviceResult)
            Log.w("EvvavelDevices", "device ID not set when pairing attempted")
            return
        }

        // Copies the address to a local String, so the callbacks below use a fixed value even if
        // the field changes.
        val deviceIdTmp = deviceID.toString()
        handler = Handler(Looper.getMainLooper())
        val sessionOptions = getSessionOptions()

        Log.w("EvvavelDevices", "starting session with device: $deviceIdTmp")
        deviceManager?.startSessionWithDevice(deviceIdTmp, { aDataType: OHQDataType, aData: Any ->
            Log.w("EvvavelDevices", "OHQDataType: $aDataType aData: $aData")
        },
                { aState: OHQConnectionState ->
                    handler.post { handleDevicePairConnectionObserver(aState) }
                },
                { aReason: OHQCompletionReason ->
                    Log.w("EvvavelDevices", "scanForDevicesWithCategory completion, reason: $aReason")
                    handler.post { handleDevicePairCompletion(aReason) }
                },
                sessionOptions)
    }

    // sessionOptions are also used for devicePair
    private fun getSessionOptions(isRead: Boolean = false): HashMap<OHQSessionOptionKey, Any> {
        // Configure options
        val sessionOptions: HashMap<OHQSessionOptionKey, Any> = HashMap()
        sessionOptions[OHQSessionOptionKey.ReadMeasurementRecordsKey] = true
        sessionOptions[OHQSessionOptionKey.ConnectionWaitTimeKey] = (3 * 40 * 1000).toLong()
        if (isRead) {
            sessionOptions[OHQSessionOptionKey.AllowControlOfReadingPositionToMeasurementRecordsKey] = true
            sessionOptions[OHQSessionOptionKey.AllowAccessToOmronExtendedMeasurementRecordsKey] = true
        }
        return sessionOptions
    }

    private fun handleDevicePairConnectionObserver(aState: OHQConnectionState) {
        Log.w("EvvavelDevices", "handleDevicePairConnectionObserver aState: $aState")
    }

    /**
     * Pairing succeeds only if validateSessionWithData passes and the reason maps to success;
     * Disconnected is the only such reason. The pair session's data callback only logs, so bsoData
     * here holds whatever an earlier read left, or its initial values.
     */
    private fun handleDevicePairCompletion(aReason: OHQCompletionReason) {
        Log.w("EvvavelDevices", "handleDevicePairCompletion aState: $aReason")
        val validSession = validateSessionWithData(bsoData) && completionReasonToDeviceResult(aReason).wasSuccess
        var goodResult = true

        if (validSession) {
            val fileName: String = this.deviceModel + this.deviceType + "ID"
            // save the paired device ID for this deviceType
            if (deviceID != null && deviceID != "") {
                // writeText replaces any earlier file contents, so the file always holds only the
                // latest paired address.
                File(context.filesDir, "$fileName.txt").writeText(deviceID!!)
                registeredDeviceID = deviceID
            }
        }
        else goodResult = false

        // figure out what to send
        if (goodResult) sendDeviceResult(DeviceResult("success", "", "", elapsedTime().toString(), DeviceState.DEVICE_PAIR))
        else {
            val deviceResult = DeviceResult("failure", "PAIR_ERROR_RECEIVED", "received pair error $aReason", elapsedTime().toString(), DeviceState.DEVICE_PAIR)
            sendDeviceResult(deviceResult)
        }
    }

    /**
     * Disconnected is the only reason mapped to success. Results built here carry no elapsed time
     * or state, so callers set sendingState themselves or read only wasSuccess.
     */
    private fun completionReasonToDeviceResult(reason: OHQCompletionReason): DeviceResult {
        return when (reason) {
            OHQCompletionReason.Disconnected -> DeviceResult("success")
            OHQCompletionReason.Canceled -> DeviceResult("failure", "READ_CANCELLED", "Device canceled, OHQCompletionReasonCanceled")
            OHQCompletionReason.PoweredOff -> DeviceResult("failure", "READ_POWERED_OFF", "Device powered off, OHQCompletionReasonPoweredOff")
            OHQCompletionReason.Busy -> DeviceResult("failure", "READ_BUSY", "Device busy, OHQCompletionReasonBusy")
            OHQCompletionReason.InvalidDeviceIdentifier -> DeviceResult("failure", "READ_INVALID_DEVICE_IDENTIFIER", "Device identifier is invalid, SNDDevicesReadInvalidDeviceIdentifier")
            OHQCompletionReason.FailedToConnect -> DeviceResult("failure", "READ_CONNECTION_ERROR", "Device failed to connect, OHQCompletionReasonFailedToConnect")
            OHQCompletionReason.FailedToTransfer -> DeviceResult("failure", "READ_COMMUNICATION_ERROR", "Device failed to transfer, OHQCompletionReasonFailedToTransfer")
            OHQCompletionReason.FailedToRegisterUser -> DeviceResult("failure", "READ_ERROR_RECEIVED", "Failed to register user, OHQCompletionReasonFailedToRegisterUser")
            OHQCompletionReason.FailedToAuthenticateUser -> DeviceResult("failure", "READ_ERROR_RECEIVED", "Failed to register user, OHQCompletionReasonFailedToAuthenticateUser")
            OHQCompletionReason.FailedToDeleteUser -> DeviceResult("failure", "READ_ERROR_RECEIVED", "Failed to register user, OHQCompletionReasonFailedToDeleteUser")
            OHQCompletionReason.FailedToSetUserData -> DeviceResult("failure", "READ_ERROR_RECEIVED", "Failed to register user, OHQCompletionReasonFailedToSetUserData")
            else -> DeviceResult("failure", "READ_ERROR_RECEIVED", "Unknown error, $reason")
        }
    }

    // further validate session without throwing Exception
    private fun validateSessionWithData(sessionData: BSOSessionData): Boolean {
        if (sessionData.currentTime == null && sessionData.batteryLevel == null && sessionData.measurementRecords == null) {
            if (sessionData.measurementRecords != null && sessionData.measurementRecords!!.size == 0) {
                return false
            }
        }

        if (sessionData.option != null && sessionData.measurementRecords == null) return false

        return true
    }

    /**
     * Each read goes through deviceReadGetMeasurements, either right away or after a scan.
     */
    override fun deviceRead(buttonCancelText: String, timeout: Int) {
        super.deviceRead(buttonCancelText, timeout)
        // either try to find unregistered nearby device to see if it matches
        // registeredDeviceID or use previously found device
        if (deviceID == null) deviceReadFindDevice {deviceReadGetMeasurements()}
        else deviceReadGetMeasurements()
    }

    // scan for nearby device, if not found to match registeredDeviceID, then fail,
    // if found use discovered device to read measurements
    private fun deviceReadFindDevice(callback: (reason: OHQCompletionReason)->Unit) {
        handler = Handler(Looper.getMainLooper())

        val categories: MutableList<OHQDeviceCategory> = ArrayList()
        categories.add(category)
        deviceManager?.scanForDevicesWithCategories(categories, { data: Map<OHQDeviceInfoKey, Any> -> handler.post { handleDeviceReadFindDeviceObserver(data) }},
                { reason: OHQCompletionReason ->
                    // callback called on scan completion, used to allow continuation of connection once found device
                    Log.w("EvvavelDevices", "deviceRead scanForDevicesWithCategory completion")
                    Log.w("EvvavelDevices", "completion reason: $reason")
                    handler.post {callback(reason)}})
    }

    // called when device found
    private fun handleDeviceReadFindDeviceObserver(hashMap: Map<OHQDeviceInfoKey, Any>) {
        if (deviceID != null || state != DeviceState.DEVICE_READ) return
        if (!hashMap.containsKey(OHQDeviceInfoKey.AddressKey)) {
            val errorMSG = "deviceRead scanForDevice device data does not contain an address"
            Log.w("EvvavelDevices", errorMSG)
            val deviceResult = DeviceResult("failure", "READ_ERROR_RECEIVED", "Device id not found during deviceread", elapsedTime().toString(), state)
            sendDeviceResult(deviceResult)
            return
        }

        var tmpDeviceID: String
        try {
            tmpDeviceID = hashMap[OHQDeviceInfoKey.AddressKey] as String
        }
        catch (e: Exception) {
            val errorMSG = "deviceRead scanForDevice encountered error when attempting to get Omron BP id: $e"
            Log.w("EvvavelDevices", errorMSG)
            val deviceResult = DeviceResult("failure", "READ_ERROR_RECEIVED", errorMSG, elapsedTime().toString(), state)
            sendDeviceResult(deviceResult)
            return
        }

        // A mismatch reports READ_DEVICE_NOT_REGISTERED only while still in DEVICE_READ. The
        // address is not kept and the read ends there: the scan stops and the step is cancelled,
        // so the scan's completion reads nothing from that device.
        if (tmpDeviceID != registeredDeviceID) {
            if (state == DeviceState.DEVICE_READ) {
                val deviceResult = DeviceResult("failure", "READ_DEVICE_NOT_REGISTERED", "Device ID found during device-read does not match registered device ID", elapsedTime().toString(), state)
                sendDeviceResult(deviceResult)
            }
            deviceManager?.stopScan()
            cancel()
            return
        }

        // Kept only after it matches the registered address, so the measurement step reads from
        // that device alone.
        deviceID = tmpDeviceID

        // need to stop scan when devices found so as to not get dups
        deviceManager?.stopScan()
    }

    // NOTE: devicePair session can be used to get measurements through session options
    private fun deviceReadGetMeasurements() {
        if (!checkForDeviceConnection()) {
            val errorMSG = "The device was not found during device reading."
            val deviceResult = DeviceResult("failure", "READ_DEVICE_NOT_FOUND", errorMSG, elapsedTime().toString(), DEVICE_READ)
            sendDeviceResult(deviceResult)
            return
        }
        // cancel devicePair session
        deviceManager?.cancelSessionWithDevice(deviceID!!)
        // start new session further reading data for deviceRead
        val deviceID = deviceID!!
        val sessionOptions = getSessionOptions(true)
        Log.w("EvvavelDevices", "starting session with device: $deviceID")
        deviceManager?.startSessionWithDevice(deviceID, {aDataType: OHQDataType, aData: Any ->
            Log.w("EvvavelDevices", "deviceread OHQDataType: $aDataType aData: $aData")
            onDataReceived(aDataType, aData)
        },
                {aState: OHQConnectionState ->
                    Log.w("EvvavelDevices", "devicepair connection observer, state: $aState")
                },
                {aReason: OHQCompletionReason ->
                    Log.w("EvvavelDevices", "bp device read completion block reason: $aReason")
                    handler.post { handleDeviceReadCompletion(aReason) }
                },
                sessionOptions)
    }


    /**
     * The state comes from the completion reason, and JSON is attached whatever that reason was.
     * Example: device time "2001-01-26 06:17:50" and newest record "2001-01-26 06:16:30" differ by
     * 80 s. With timeout 60 the limit is 72, so the read fails as historical.
     */
    private fun handleDeviceReadCompletion(aReason: OHQCompletionReason) {
        if (aReason == OHQCompletionReason.Busy) return  //because this will get called as well
        val deviceResult = completionReasonToDeviceResult(aReason)
        deviceResult.sendingState = DeviceState.DEVICE_READ

        // check timestamps attached to both records and device data
        val currentTimeAsDate = convertOmronDateStringToDate(bsoData.currentTime)
        val deviceTimestampAsDate = getMostRecentMeasurementDate(bsoData)
        // When either date is missing or cannot be parsed, the age check is skipped and the read
        // goes on.
        if (currentTimeAsDate != null && deviceTimestampAsDate != null) {
            val timeSpan = Math.abs(deviceTimestampAsDate.time - currentTimeAsDate.time)
            val timespanInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeSpan)

            // timeout is compared in seconds, the same unit as timespanInSeconds.
            val validResultsTimeoutSec = validResultsTimeoutMultiplier * timeout
            if (timespanInSeconds > validResultsTimeoutSec) {
                if (deviceID != null) deviceManager?.cancelSessionWithDevice(deviceID.toString())
                val errorMSG = "deviceTimestamp and measurementTimestamp are more than $timespanInSeconds seconds of each other."
                sendDeviceResult(DeviceResult("failure", "READ_HISTORICAL_MEASUREMENTS_RECEIVED", errorMSG, elapsedTime().toString(), DEVICE_READ))
                return
            }
        }


        // Returns null when there are no records, which turns even a Disconnected completion into
        // a failure.
        val json = createJson(bsoData)
        if (json == null) {
            val tmpErrorResult = DeviceResult("failure", "READ_ERROR_RECEIVED", "Could not construct valid read JSON", elapsedTime().toString(), DEVICE_READ)
            Log.w("EvvavelDevices", "Could not construct valid read JSON")
            if (deviceID != null) deviceManager?.cancelSessionWithDevice(deviceID.toString())
            sendDeviceResult(tmpErrorResult)
            return
        }

        deviceResult.value = json.toString()
        // Overwrites the description from the reason mapping with the device address.
        deviceResult.description = if (deviceID != null) deviceID!! else "unknown deviceID"
        // Every exit path below the Busy check cancels the session before sending, so no read
        // session stays open after a result.
        if (deviceID != null) deviceManager?.cancelSessionWithDevice(deviceID.toString())
        sendDeviceResult(deviceResult)
    }

    /**
     * cancel runs before the base reset. The session and scan are stopped only when an address is
     * known. Clearing the manager forces devicePrepareDeviceSDK to create a new one before the
     * next use.
     */
    override fun deviceReset() {
        cancel()
        super.deviceReset()
        // Stop everything in case there is still a scan or pairing in progress
        if (deviceID != null) {
            deviceManager?.cancelSessionWithDevice(deviceID!!)
            deviceManager?.stopScan()
        }

        // if a file was written to disk for this particular deviceType then delete
        val fileName: String = deviceModel + deviceType + "ID"
        var filePresent = false
        val file = File(context.filesDir, "$fileName.txt")
        // The saved file counts as present when it has at least one line, also after a restart
        // or before any scan. Otherwise reset reports RESET_NO_DEVICES_REGISTERED and the file is
        // left in place.
        if (file.exists()) {
            val inputStream = FileInputStream(file)
            val lineList = mutableListOf<String>()
            try {
                inputStream.bufferedReader().useLines { lines -> lines.forEach { lineList.add(it) } }
            } catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not read file: $fileName.txt")
            }
            if (lineList.size >= 1) {
                filePresent = true
            }
        }
        deviceManager = null
        // These are cleared before the results below are built, so the deviceID-based fields in
        // those results are empty strings.
        deviceID = null
        registeredDeviceID = null
        if (!filePresent) {
            sendDeviceResult(DeviceResult("failure", "RESET_NO_DEVICES_REGISTERED", "", sendingState = DEVICE_RESET))
            return
        }

        // RESET_IO_ERROR is sent only when delete throws.
        try {
            file.delete()
        }
        catch (e: Exception) {
            sendDeviceResult(DeviceResult("failure", "RESET_IO_ERROR", deviceID?.toString()?:"", sendingState = DEVICE_RESET))
            return
        }

        sendDeviceResult(DeviceResult("success", deviceID?.toString()?:"", sendingState = DEVICE_RESET))
    }

    /**
     * Uses the last record in the list, whatever its timestamp. Each pressure value is parsed
     * through toString, toFloat and toInt, so "118.7" becomes 118. A value that fails to parse
     * leaves its map empty, but the map is still added.
     */
    open fun createJson(data: BSOSessionData): JSONObject? {
        val measurements: MutableMap<String, Any> = mutableMapOf()
        if (data.measurementRecords == null ||
            data.measurementRecords!!.size == 0) return null

        // get the last measurement of the set
        val record: Map<OHQMeasurementRecordKey, Any> = data.measurementRecords!![data.measurementRecords!!.size - 1]
        if (record[OHQMeasurementRecordKey.TimeStampKey] != null) measurements["device_timestamp"] = record[OHQMeasurementRecordKey.TimeStampKey].toString()
        if (record[OHQMeasurementRecordKey.SequenceNumberKey] != null) {
            // These two values are cast directly, without the try used for the pressure values.
            measurements["continuous_number_of_measurements"] = record[OHQMeasurementRecordKey.SequenceNumberKey] as Float
        }
        if (record[OHQMeasurementRecordKey.BloodPressureMeasurementStatusKey] != null) measurements["blood_pressure_measurement_status"] = record[OHQMeasurementRecordKey.BloodPressureMeasurementStatusKey].toString()
        if (record[OHQMeasurementRecordKey.UserIndexKey] != null) measurements["user_index"] = record[OHQMeasurementRecordKey.UserIndexKey] as Int


        val diastolic: MutableMap<String, Any> = mutableMapOf()
        val systolic: MutableMap<String, Any> = mutableMapOf()
        val meanArterialPressure: MutableMap<String, Any> = mutableMapOf()
        val pulse: MutableMap<String, Any> = mutableMapOf()

        // toString of a missing unit gives "null", and that becomes the units of every pressure
        // value.
        val bloodPressureUnits = record[OHQMeasurementRecordKey.BloodPressureUnitKey].toString()


        if (record[OHQMeasurementRecordKey.DiastolicKey] != null) {
            try {
                diastolic["value"] = record[OHQMeasurementRecordKey.DiastolicKey].toString().toFloat().toInt()
                diastolic["units"] = bloodPressureUnits
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert diastolic value to float")
            }
        }

        if (record[OHQMeasurementRecordKey.SystolicKey] != null) {
            try {
                systolic["value"] = record[OHQMeasurementRecordKey.SystolicKey].toString().toFloat().toInt()
                systolic["units"] = bloodPressureUnits
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert systolic value to float")
            }
        }

        if (record[OHQMeasurementRecordKey.PulseRateKey] != null) {
            try {
                pulse["value"] = record[OHQMeasurementRecordKey.PulseRateKey].toString().toFloat().toInt()
                // Pulse always uses the fixed unit "BPM", not the device's blood pressure unit.
                pulse["units"] = "BPM"
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert pulse value to float")
            }
        }

        if (record[OHQMeasurementRecordKey.MeanArterialPressureKey] != null) {
            try {
                meanArterialPressure["value"] = record[OHQMeasurementRecordKey.MeanArterialPressureKey].toString().toFloat().toInt()
                meanArterialPressure["units"] = bloodPressureUnits
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert mean arterial pressure value to float")
            }
        }


        measurements["diastolic"] = diastolic
        measurements["systolic"] = systolic
        measurements["pulse"] = pulse
        measurements["mean_arterial_pressure"] = meanArterialPressure

        val jsonDataInput: MutableMap<String, Any> = mutableMapOf()
        jsonDataInput["device_model"] =  this.deviceModel?: "unknown_device_model"
        jsonDataInput["device_type"] = this.deviceType?: "unknown_device_type"
        jsonDataInput["reading_type"] = "bloodpressure"
        // Reads the bsoData field, not the data parameter. An unset value is written as "null".
        jsonDataInput["current_time"] = bsoData.currentTime.toString()
        jsonDataInput["battery_level"] = bsoData.batteryLevel.toString()
        jsonDataInput["measurements"] = measurements

        return JSONObject(jsonDataInput)
    }

    /*
         returns the date of the most recent measurement on the device
         the device datetime and most recent measurement can be processed so as to make sure
         they are within some nominal number of seconds
     */
    private fun getMostRecentMeasurementDate(bsoData: BSOSessionData): Date? {
        if (bsoData.measurementRecords == null) return null
        if (bsoData.measurementRecords!!.size == 0) return null

        var mostRecentDate: Date? = null
        for(measurement in bsoData.measurementRecords!!) {
            if (measurement[OHQMeasurementRecordKey.TimeStampKey] == null) continue

            var measurementDate: Date? = null
            try {
                measurementDate = convertOmronDateStringToDate(measurement[OHQMeasurementRecordKey.TimeStampKey].toString())
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not covert measurement date to Date")
                continue
            }

            if (measurementDate != null) {
                if (mostRecentDate == null) mostRecentDate = measurementDate
                else {
                    if (measurementDate.compareTo(mostRecentDate) > 0) mostRecentDate = measurementDate
                }
            }
        }
        return mostRecentDate
    }

    /*
        parses a string like: "2001-01-26 6:17:50" into a date object
     */
    private fun convertOmronDateStringToDate(dateStr: String?): Date? {
        if (dateStr == null) return null
        var myDate: Date? = null

        val format = "yyyy-MM-dd HH:mm:ss"
        val sdf = SimpleDateFormat(format)
        try {
            myDate = sdf.parse(dateStr)
        }
        catch (e: Exception) {
            Log.w("EvvavelDevices", "Could not parse date $dateStr")
        }

        return myDate
    }


    // BP Device scan is used to find the device so we don't need to look for it
    private fun checkForDeviceConnection(): Boolean {
       return deviceID != null
    }

    /**
     * Used by deviceReset and by a mismatch on a read scan. Base cancel runs before the local
     * disconnect.
     */
    override fun cancel() {
        super.cancel()
        disconnectDevice()
    }

    private fun disconnectDevice() {
    }

    // gets data from Omron library when available
    private fun onDataReceived(dataType: OHQDataType, data: Any) {
        when (dataType) {
            OHQDataType.DeviceCategory -> {
                bsoData.deviceCategory = Types.autoCast<OHQDeviceCategory>(data)
            }
            OHQDataType.ModelName -> {
                bsoData.modelName = Types.autoCast<String>(data)
            }
            OHQDataType.CurrentTime -> {
                bsoData.currentTime = Types.autoCast<String>(data)
            }
            OHQDataType.BatteryLevel -> {
                bsoData.batteryLevel = Types.autoCast<Int>(data)
            }
            OHQDataType.RegisteredUserIndex -> {
                bsoData.userIndex = Types.autoCast<Int>(data)
            }
            OHQDataType.AuthenticatedUserIndex -> {
                bsoData.userIndex = Types.autoCast<Int>(data)
            }
            OHQDataType.DeletedUserIndex -> {
                bsoData.userIndex = Types.autoCast<Int>(data)
            }
            OHQDataType.UserData -> {
                bsoData.userData = Types.autoCast<MutableMap<String, Any>>(data)
            }
            OHQDataType.DatabaseChangeIncrement -> {
                bsoData.databaseChangeIncrement = Types.autoCast<Long>(data)
            }
            OHQDataType.SequenceNumberOfLatestRecord -> {
                bsoData.sequenceNumberOfLatestRecord = Types.autoCast<Int>(data)
            }
            OHQDataType.MeasurementRecords -> {
                val records: LinkedList<MutableMap<OHQMeasurementRecordKey, Any>> = Types.autoCast<LinkedList<MutableMap<OHQMeasurementRecordKey, Any>>>(data)
                bsoData.measurementRecords = records
            }
            else -> {
            }
        }
    }

}
