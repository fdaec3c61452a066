/*
 * Holds the outcome of a device operation and flattens it into the string map sent as a result.
 * Only the exact status "success" counts as success, and "__time_spent" is left out when timespent
 * is empty.
 */
package com.evvavel.devices

import java.util.HashMap

class DeviceResult(
        var status: String,
        var value: String = "",
        var description: String = "",
        var timespent: String = "",
        var sendingState: DeviceState? = null) {

    val wasSuccess: Boolean
        get() = status == "success"

    fun compose(): HashMap<String, String> { // prepares the status map
        val map = HashMap<String, String>()
        map["__device_status"] = status
        map["__device_value"] = value
        map["__device_description"] = description
        if (timespent != "") map["__time_spent"] = timespent
        return map
    }
}
