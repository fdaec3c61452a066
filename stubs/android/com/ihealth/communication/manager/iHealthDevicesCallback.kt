// Stand-in for the iHealth SDK (com.ihealth.communication), written from its callers in com.evvavel.devices: the scale is simulated, not rebuilt.
package com.ihealth.communication.manager

/**
 * Receives device events; override what is needed. The simulation calls every method on the main
 * thread except onScanError, which it never calls (Bluetooth is never off in the simulation).
 * Connection status: 1 connected, 2 disconnected, 3 connection failed.
 */
abstract class iHealthDevicesCallback {
    open fun onScanDevice(mac: String, deviceType: String, rssi: Int) {}

    open fun onDeviceConnectionStateChange(mac: String, deviceType: String, status: Int, errorID: Int, manufactorData: MutableMap<*, *>?) {}

    open fun onScanError(reason: String, latency: Long) {}

    open fun onScanFinish() {}

    /** [message] is JSON text; its shape depends on [action]. */
    open fun onDeviceNotify(mac: String, deviceType: String, action: String, message: String) {}
}
