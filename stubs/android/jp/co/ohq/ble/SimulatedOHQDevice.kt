// Stand-in for the Omron OHQ BLE SDK (jp.co.ohq.ble), written from its callers in com.evvavel.devices: the one simulated device of a category, read from its data file; no real device code.
package jp.co.ohq.ble

import android.util.Log
import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import jp.co.ohq.ble.enumerate.OHQCompletionReason
import jp.co.ohq.ble.enumerate.OHQDeviceCategory
import jp.co.ohq.ble.enumerate.OHQMeasurementRecordKey
import org.json.JSONObject

/**
 * A simulated device exists while its data file does: <stubs dir>/data/devices/bp.json for the
 * blood-pressure monitor, weight.json for the scale. The stubs dir is the system property
 * "evvavel.stubs.dir", default "stubs" relative to the working directory. The file is read anew
 * at every scan and session; a file that does not parse counts as no device (and is logged).
 */
internal class SimulatedOHQDevice private constructor(
        val category: OHQDeviceCategory,
        val address: String,
        val modelName: String,
        val batteryLevel: Int,
        val completionReason: OHQCompletionReason,
        private val records: List<JSONObject>
) {

    /** The stored records, oldest first, timed relative to now. */
    fun measurementRecords(now: Date): LinkedList<MutableMap<OHQMeasurementRecordKey, Any>> {
        val list = LinkedList<MutableMap<OHQMeasurementRecordKey, Any>>()
        records.forEachIndexed { index, json ->
            val record = HashMap<OHQMeasurementRecordKey, Any>()
            val taken = Date(now.time - json.optLong("secondsAgo", 0L) * 1000L)
            record[OHQMeasurementRecordKey.TimeStampKey] = formatTime(taken)
            record[OHQMeasurementRecordKey.SequenceNumberKey] = sequenceNumber(index).toFloat()
            if (json.has("userIndex")) record[OHQMeasurementRecordKey.UserIndexKey] = json.getInt("userIndex")
            when (category) {
                OHQDeviceCategory.BloodPressureMonitor -> {
                    record[OHQMeasurementRecordKey.BloodPressureUnitKey] = json.optString("unit", "mmHg")
                    record[OHQMeasurementRecordKey.BloodPressureMeasurementStatusKey] = json.optInt("status", 0)
                    decimal(json, "systolic")?.let { record[OHQMeasurementRecordKey.SystolicKey] = it }
                    decimal(json, "diastolic")?.let { record[OHQMeasurementRecordKey.DiastolicKey] = it }
                    decimal(json, "meanArterialPressure")?.let { record[OHQMeasurementRecordKey.MeanArterialPressureKey] = it }
                    decimal(json, "pulse")?.let { record[OHQMeasurementRecordKey.PulseRateKey] = it }
                }
                else -> {
                    decimal(json, "weight")?.let { record[OHQMeasurementRecordKey.WeightKey] = it }
                    record[OHQMeasurementRecordKey.WeightUnitKey] = json.optString("unit", "kg")
                }
            }
            list.add(record)
        }
        return list
    }

    /** Sequence number of the newest record, 0 when there is none. */
    fun latestSequenceNumber(): Int = if (records.isEmpty()) 0 else sequenceNumber(records.size - 1)

    private fun sequenceNumber(index: Int): Int = records[index].optInt("sequenceNumber", index + 1)

    private fun decimal(json: JSONObject, name: String): BigDecimal? =
            if (json.has(name) && !json.isNull(name)) BigDecimal(json.get(name).toString()) else null

    companion object {
        private const val TAG = "OHQSimulation"

        fun formatTime(date: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)

        fun load(category: OHQDeviceCategory): SimulatedOHQDevice? {
            val (fileName, defaultAddress, defaultModel) = when (category) {
                OHQDeviceCategory.BloodPressureMonitor -> Triple("bp.json", "02:00:00:00:00:01", "Blood pressure monitor (simulated)")
                OHQDeviceCategory.WeightScale -> Triple("weight.json", "02:00:00:00:00:02", "Weight scale (simulated)")
                else -> return null
            }
            val file = File(System.getProperty("evvavel.stubs.dir", "stubs"), "data/devices/$fileName")
            if (!file.isFile) return null
            return try {
                val json = JSONObject(file.readText())
                val records = json.optJSONArray("records")
                SimulatedOHQDevice(
                        category,
                        json.optString("address", defaultAddress),
                        json.optString("modelName", defaultModel),
                        json.optInt("batteryLevel", 100),
                        OHQCompletionReason.valueOf(json.optString("completionReason", "Disconnected")),
                        (0 until (records?.length() ?: 0)).map { records!!.getJSONObject(it) })
            } catch (e: Exception) {
                Log.w(TAG, "Simulated device file ${file.path} is not usable: $e")
                null
            }
        }

        fun find(address: String): SimulatedOHQDevice? =
                OHQDeviceCategory.values().asSequence().mapNotNull { load(it) }
                        .firstOrNull { it.address.equals(address, ignoreCase = true) }
    }
}
