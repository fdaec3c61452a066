/*
 * Turns the last measurement record of an Omron blood pressure session into the JSON report for
 * this device. The constructor passes the model, type and blood pressure category to the inherited
 * init. createJson builds a measurements section with optional metadata plus diastolic, systolic,
 * pulse and mean arterial pressure sections, then wraps it in a summary with device details.
 * Current time and battery level come from the inherited bsoData rather than from the data
 * argument.
 */
package com.evvavel.devices

import android.content.Context
import android.util.Log
import com.evvavel.sdk.logic.StateMachine
import jp.co.ohq.ble.enumerate.OHQDeviceCategory
import jp.co.ohq.ble.enumerate.OHQMeasurementRecordKey
import org.json.JSONObject

internal class DeviceOmronHEM9200T : DeviceOmron {

    constructor(stateMachine: StateMachine, context: Context) : super(stateMachine, context) {
        super.init("Omron", "HEM9200T", OHQDeviceCategory.BloodPressureMonitor)
    }

    /**
     * Returns null when there are no records; otherwise only the record at the last index is
     * reported and earlier records are ignored.
     */
    override fun createJson(data: BSOSessionData): JSONObject? {

        var measurements: MutableMap<String, Any> = mutableMapOf()
        if (data.measurementRecords.isNullOrEmpty()) return null

        val record = data.measurementRecords!![data.measurementRecords!!.size - 1]
        // Populate "measurements" data section
        if (record[OHQMeasurementRecordKey.TimeStampKey] != null) {
            measurements["device_timestamp"] = record[OHQMeasurementRecordKey.TimeStampKey].toString()
        }
        if (record[OHQMeasurementRecordKey.SequenceNumberKey] != null) {
            // The sequence number must be stored as a Float and the user index as an Int; a value
            // of any other type makes the cast throw, and that is not caught here.
            measurements["continuous_number_of_measurements"] = record[OHQMeasurementRecordKey.SequenceNumberKey] as Float
        }
        if (record[OHQMeasurementRecordKey.BloodPressureMeasurementStatusKey] != null) {
            measurements["blood_pressure_measurement_status"] = record[OHQMeasurementRecordKey.BloodPressureMeasurementStatusKey].toString()
        }
        if (record[OHQMeasurementRecordKey.UserIndexKey] != null) {
            measurements["user_index"] = (record[OHQMeasurementRecordKey.UserIndexKey] as Int)
        }

        // Populate the diastolic, systolic, mean arterial pressure and pulse data sections
        var diastolic: MutableMap<String, Any> = mutableMapOf()
        var systolic: MutableMap<String, Any> = mutableMapOf()
        var meanArterialPressure: MutableMap<String, Any> = mutableMapOf()
        var pulse: MutableMap<String, Any> = mutableMapOf()

        var units: String = ""

        // One unit string serves diastolic, systolic and mean arterial pressure; if the key is
        // absent, toString on null stores the text "null".
        units = record[OHQMeasurementRecordKey.BloodPressureUnitKey].toString();
        if (record[OHQMeasurementRecordKey.DiastolicKey] != null) {
            try {
                // Each value is parsed from its text form and then truncated, not rounded, so
                // "78.6" becomes 78. A value that does not parse is logged and its section stays
                // an empty map.
                val value = java.lang.Float.parseFloat(record[OHQMeasurementRecordKey.DiastolicKey].toString()).toInt()
                diastolic["value"] = value
                diastolic["units"] = units
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert diastolic value to float");
            }
        }
        if (record[OHQMeasurementRecordKey.SystolicKey] != null) {
            try {
                val systolicValue = java.lang.Float.parseFloat(record[OHQMeasurementRecordKey.SystolicKey].toString()).toInt()
                systolic["value"] = systolicValue
                systolic["units"] = units
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert systolic value to float");
            }
        }
        if (record[OHQMeasurementRecordKey.PulseRateKey] != null) {
            try {
                val value = java.lang.Float.parseFloat(record[OHQMeasurementRecordKey.PulseRateKey].toString()).toInt()
                pulse["value"] = value
                pulse["units"] = "BPM"
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert pulse value to float");
            }
        }
        if (record[OHQMeasurementRecordKey.MeanArterialPressureKey] != null) {
            try {
                val value = java.lang.Float.parseFloat(record[OHQMeasurementRecordKey.MeanArterialPressureKey].toString()).toInt()
                meanArterialPressure["value"] = value
                meanArterialPressure["units"] = units
            }
            catch (e: Exception) {
                Log.w("EvvavelDevices", "Could not convert mean arterial pressure value to float");
            }
        }

        // Add data sections to the measurements section
        measurements["diastolic"] = diastolic
        measurements["systolic"] = systolic
        measurements["pulse"] = pulse
        measurements["mean_arterial_pressure"] = meanArterialPressure

        var summary: MutableMap<String, Any> = mutableMapOf()
        summary["device_model"] = this.deviceModel ?: "unknown_device_model"
        summary["device_type"] = this.deviceType ?: "unknown_device_type"
        summary["reading_type"] = "bloodpressure"
        summary["current_time"] = bsoData.currentTime.toString()
        summary["battery_level"] = bsoData.batteryLevel.toString()
        summary["measurements"] = measurements

        // JSONObject turns the nested maps into nested JSON objects.
        return JSONObject(summary)
    }

}
