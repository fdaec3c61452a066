/*
 * Holds one HS4 reading: its data_id and its weight.
 */
package com.evvavel.devices

class HS4Measurement {
    var data_id: String = ""
    var weight: HS4Weight = HS4Weight()
}
