/*
 * Builds the weight report for the Omron HN290T scale from the last measurement record of a
 * session. The constructor registers the model, type and weight scale category with the inherited
 * init. createJson fills a weight section with a rounded value and a normalised unit, then wraps
 * it in the same summary layout the blood pressure monitor uses.
 */
package com.evvavel.devices

import android.content.Context
import com.evvavel.sdk.logic.StateMachine
import jp.co.ohq.ble.enumerate.OHQDeviceCategory
import jp.co.ohq.ble.enumerate.OHQMeasurementRecordKey
import org.json.JSONObject
import java.math.BigDecimal

internal class DeviceOmronHN290T : DeviceOmron {

    override val validResultsTimeoutMultiplier: Double = 1.01

    constructor(stateMachine: StateMachine, context: Context) : super(stateMachine, context) {
        super.init("Omron", "HN290T", OHQDeviceCategory.WeightScale)
    }

    override fun createJson(data: BSOSessionData): JSONObject? {
        var measurements: MutableMap<String, Any> = mutableMapOf()
        if (data.measurementRecords.isNullOrEmpty()) return null

        val record = data.measurementRecords!![data.measurementRecords!!.size - 1]
        // Populate "measurements" data section
        if (record[OHQMeasurementRecordKey.TimeStampKey] != null) {
            measurements["device_timestamp"] = record[OHQMeasurementRecordKey.TimeStampKey].toString()
        }

        // Populate "weight" data section
        var weight: MutableMap<String, Any?> = mutableMapOf()

        if (record[OHQMeasurementRecordKey.WeightKey] != null) {
            // The weight must arrive as a BigDecimal; any other type makes the cast throw.
            val value = record[OHQMeasurementRecordKey.WeightKey] as BigDecimal
            // rounded to one decimal place
            val rounded = Math.rint((value.toFloat() * 10).toDouble()).toFloat() / 10
            weight["value"] = rounded.toString()
        }
        if (record[OHQMeasurementRecordKey.WeightUnitKey] != null) {
            var units = record[OHQMeasurementRecordKey.WeightUnitKey].toString();
            // "lb" and "kg" are pluralised; any other unit text passes through unchanged.
            if (units == "lb") units = "lbs"
            else if (units == "kg") units = "kgs"

            weight["units"] = units
        }

        // The weight section is always present, and it is empty when neither a value nor a unit
        // was recorded.
        measurements["weight"] = weight

        var summary: MutableMap<String, Any?> = mutableMapOf()
        summary["device_model"] = this.deviceModel ?: "unknown_device_model"
        summary["device_type"] = this.deviceType ?: "unknown_device_type"
        summary["reading_type"] = "weight"
        summary["current_time"] = bsoData.currentTime.toString()
        summary["battery_level"] = bsoData.batteryLevel.toString()
        summary["measurements"] = measurements

        return JSONObject(summary)
    }

}
