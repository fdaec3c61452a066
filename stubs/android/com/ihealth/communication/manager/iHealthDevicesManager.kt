// Stand-in for the iHealth SDK (com.ihealth.communication), written from its callers in com.evvavel.devices: no Bluetooth, one simulated HS4 scale.
package com.ihealth.communication.manager

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.ihealth.communication.control.Hs4Control
import java.io.File
import org.json.JSONObject

/**
 * The simulated scale exists while <stubs dir>/data/devices/weight.json does; the stubs dir is
 * the system property "evvavel.stubs.dir", default "stubs" relative to the working directory.
 * Every callback is delivered on the main looper, after a short delay, to the registered
 * callbacks whose type filter (if any) includes "HS4":
 * startDiscovery -> onScanDevice(mac, "HS4", rssi) after DISCOVERY_HIT_MS, onScanFinish after
 * DISCOVERY_MS (or at once on stopDiscovery); connectDevice -> onDeviceConnectionStateChange
 * status 1 (connected; 3 when the address is unknown); Hs4Control.measureOnline -> onDeviceNotify
 * "live_data_hs" twice, then "online_result_hs" (or "error_hs").
 */
class iHealthDevicesManager private constructor() {

    internal val mainHandler = Handler(Looper.getMainLooper())
    private val callbacks = LinkedHashMap<Int, iHealthDevicesCallback>()
    private val filters = HashMap<Int, MutableSet<String>>()
    private val connected = LinkedHashMap<String, Hs4Control>()
    private var nextCallbackId = 0
    private var discoveryRun = 0
    private var discovering = false

    /** Accepted; the simulation keeps no logs and needs no application. */
    fun init(application: Application, logLevel: Int, fileLogLevel: Int) {}

    /** Stands in for the SDK's licence check, so it always refuses: no licence is valid here. */
    fun sdkAuthWithLicense(license: ByteArray): Boolean = false

    /** Returns an id, never 0, for addCallbackFilterForDeviceType and unRegisterClientCallback. */
    fun registerClientCallback(callback: iHealthDevicesCallback): Int {
        val id = ++nextCallbackId
        callbacks[id] = callback
        return id
    }

    fun unRegisterClientCallback(id: Int) {
        callbacks.remove(id)
        filters.remove(id)
    }

    /** Limits the callback [id] to devices of [deviceType]; several calls add types. */
    fun addCallbackFilterForDeviceType(id: Int, deviceType: String) {
        filters.getOrPut(id) { HashSet() }.add(deviceType)
    }

    fun startDiscovery(type: DiscoveryTypeEnum) {
        val run = ++discoveryRun
        discovering = true
        mainHandler.postDelayed({
            if (discovering && run == discoveryRun) {
                SimulatedScale.load()?.let { scale ->
                    notify(type.deviceType) { it.onScanDevice(scale.mac, type.deviceType, SIMULATED_RSSI) }
                }
            }
        }, DISCOVERY_HIT_MS)
        mainHandler.postDelayed({
            if (discovering && run == discoveryRun) finishDiscovery(type.deviceType)
        }, DISCOVERY_MS)
    }

    fun stopDiscovery() {
        if (discovering) finishDiscovery(DiscoveryTypeEnum.HS4.deviceType)
    }

    /** Connects the scale found by discovery; false (and status 3 later) for any other address. */
    fun connectDevice(userName: String, mac: String, deviceType: String): Boolean {
        val known = SimulatedScale.load()?.mac.equals(mac, ignoreCase = true) &&
                deviceType == DiscoveryTypeEnum.HS4.deviceType
        mainHandler.postDelayed({
            if (known) connected.getOrPut(mac) { Hs4Control(mac, this) }
            notify(deviceType) {
                it.onDeviceConnectionStateChange(mac, deviceType, if (known) STATUS_CONNECTED else STATUS_CONNECT_FAILED, 0, null)
            }
        }, CONNECT_MS)
        return known
    }

    /** Addresses of the connected HS4 scales. */
    val hs4Devices: List<String>
        get() = connected.keys.toList()

    fun getHs4Control(mac: String): Hs4Control? = connected[mac]

    private fun finishDiscovery(deviceType: String) {
        discovering = false
        discoveryRun++
        notify(deviceType) { it.onScanFinish() }
    }

    /** Calls [event] on each callback that accepts [deviceType]; callbacks may unregister meanwhile. */
    internal fun notify(deviceType: String, event: (iHealthDevicesCallback) -> Unit) {
        callbacks.entries.toList().forEach { (id, callback) ->
            val filter = filters[id]
            if (callbacks.containsKey(id) && (filter == null || deviceType in filter)) event(callback)
        }
    }

    /** The scale as weight.json describes it, read anew at each use. */
    internal class SimulatedScale(val mac: String, val json: JSONObject) {
        companion object {
            fun load(): SimulatedScale? {
                val file = File(System.getProperty("evvavel.stubs.dir", "stubs"), "data/devices/weight.json")
                if (!file.isFile) return null
                return try {
                    val json = JSONObject(file.readText())
                    SimulatedScale(json.optString("hs4Address", "02:00:00:00:00:03"), json)
                } catch (e: Exception) {
                    Log.w("iHealthSimulation", "Simulated scale file ${file.path} is not usable: $e")
                    null
                }
            }
        }
    }

    companion object {
        private const val DISCOVERY_HIT_MS = 300L
        private const val DISCOVERY_MS = 3000L
        private const val CONNECT_MS = 200L
        private const val SIMULATED_RSSI = -55
        private const val STATUS_CONNECTED = 1
        private const val STATUS_CONNECT_FAILED = 3

        private var instance: iHealthDevicesManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): iHealthDevicesManager = instance ?: iHealthDevicesManager().also { instance = it }
    }
}
