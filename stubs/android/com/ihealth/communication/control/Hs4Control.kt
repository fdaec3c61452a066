// Stand-in for the iHealth SDK (com.ihealth.communication), written from its callers in com.evvavel.devices: the scale is simulated, not rebuilt.
package com.ihealth.communication.control

import com.ihealth.communication.manager.iHealthDevicesManager
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

/**
 * Control of one connected (simulated) HS4 scale. A measurement reports, as onDeviceNotify on the
 * main looper: "live_data_hs" {"value": kg} twice while the weight settles, then
 * "online_result_hs" {"value": kg, "dataID": id}, or "error_hs" {"error_num", "error_description"}
 * when weight.json sets "errorNum" or has no record (error 11 when the file is gone).
 */
class Hs4Control internal constructor(private val mac: String, private val manager: iHealthDevicesManager) {

    /** Starts one measurement; both arguments are accepted and not used by the simulation. */
    fun measureOnline(unit: Int, userId: Int) {
        val scale = iHealthDevicesManager.SimulatedScale.load()
        val json = scale?.json
        val record = json?.optJSONArray("records")?.let { if (it.length() > 0) it.getJSONObject(it.length() - 1) else null }
        val kg = record?.let { weightInKg(it) }
        val steps = ArrayList<Pair<String, JSONObject>>()
        when {
            json == null -> steps.add(ERROR to error(11, "Simulated scale is not available"))
            json.has("errorNum") -> steps.add(ERROR to error(json.getInt("errorNum"), json.optString("errorDescription", "")))
            kg == null -> steps.add(ERROR to error(7, "No weight in the simulated scale's data"))
            else -> {
                steps.add(LIVE to JSONObject().put("value", kg.multiply(BigDecimal("0.8")).toDouble()))
                steps.add(LIVE to JSONObject().put("value", kg.multiply(BigDecimal("0.98")).toDouble()))
                val dataId = record.optString("dataID", java.lang.Long.toHexString(System.currentTimeMillis()).uppercase())
                steps.add(RESULT to JSONObject().put("value", kg.toDouble()).put("dataID", dataId))
            }
        }
        steps.forEachIndexed { index, (action, message) ->
            manager.mainHandler.postDelayed({
                manager.notify(DEVICE_TYPE) { it.onDeviceNotify(mac, DEVICE_TYPE, action, message.toString()) }
            }, (index + 1) * STEP_MS)
        }
    }

    /** The record's weight in kilograms; "unit": "lb" values are converted. */
    private fun weightInKg(record: JSONObject): BigDecimal? {
        if (!record.has("weight")) return null
        val value = BigDecimal(record.get("weight").toString())
        val kg = if (record.optString("unit", "kg") == "lb") value.divide(LB_PER_KG, 3, RoundingMode.HALF_UP) else value
        return kg
    }

    private fun error(number: Int, description: String) =
            JSONObject().put("error_num", number).put("error_description", description)

    private companion object {
        const val DEVICE_TYPE = "HS4"
        const val LIVE = "live_data_hs"
        const val RESULT = "online_result_hs"
        const val ERROR = "error_hs"
        const val STEP_MS = 300L
        val LB_PER_KG = BigDecimal("2.20462")
    }
}
