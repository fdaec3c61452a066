/*
 * Report shape for HS4 weight readings, with reading_type always set to "weight".
 */
package com.evvavel.devices

class HS4WeightReport {
    val reading_type: String = "weight"
    var device_model: String = ""
    var device_type: String = ""
    var measurements: HS4Measurement = HS4Measurement()

    constructor()
}
