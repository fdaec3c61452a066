package com.evvavel.devices

import jp.co.ohq.ble.enumerate.OHQDeviceCategory
import jp.co.ohq.ble.enumerate.OHQMeasurementRecordKey
import jp.co.ohq.ble.enumerate.OHQSessionOptionKey

/**
 * What an Omron session has delivered so far, one field per data type. Every field stays null
 * until its data type arrives; a later delivery of the same type replaces the earlier value.
 */
class BSOSessionData {
    var deviceCategory: OHQDeviceCategory? = null
    var modelName: String? = null

    /** Device clock, "yyyy-MM-dd HH:mm:ss". */
    var currentTime: String? = null
    var batteryLevel: Int? = null

    /** Registered, authenticated or deleted user index: whichever arrived last. */
    var userIndex: Int? = null
    var userData: MutableMap<String, Any>? = null
    var databaseChangeIncrement: Long? = null
    var sequenceNumberOfLatestRecord: Int? = null

    /** Records oldest first; the last one is the newest measurement. */
    var measurementRecords: List<Map<OHQMeasurementRecordKey, Any>>? = null

    /** Options of the session that filled this data, when known. */
    var option: Map<OHQSessionOptionKey, Any>? = null
}
