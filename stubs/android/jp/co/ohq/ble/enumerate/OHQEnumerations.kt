// Stand-in for the Omron OHQ BLE SDK enumerations (jp.co.ohq.ble.enumerate), written from their callers in com.evvavel.devices: only the values used there and by the device simulation.
package jp.co.ohq.ble.enumerate

/** Kind of device to scan for; decides which simulated device (and data file) answers. */
enum class OHQDeviceCategory {
    Unknown,
    BloodPressureMonitor,
    WeightScale,
}

/** Keys of the map a scan reports for a found device. */
enum class OHQDeviceInfoKey {
    /** String: the device address to start a session with. */
    AddressKey,
}

/** Why a scan or a session ended. A session that ran to its end finishes with Disconnected. */
enum class OHQCompletionReason {
    Disconnected,
    Canceled,
    PoweredOff,
    Busy,
    InvalidDeviceIdentifier,
    FailedToConnect,
    FailedToTransfer,
    FailedToRegisterUser,
    FailedToAuthenticateUser,
    FailedToDeleteUser,
    FailedToSetUserData,
}

/** Connection steps reported to a session's connection observer. */
enum class OHQConnectionState {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected,
}

/** What a session's data observer receives, with the value type passed alongside it. */
enum class OHQDataType {
    /** OHQDeviceCategory */
    DeviceCategory,
    /** String */
    ModelName,
    /** String, "yyyy-MM-dd HH:mm:ss" on the device clock */
    CurrentTime,
    /** Int, percent */
    BatteryLevel,
    /** Int */
    RegisteredUserIndex,
    /** Int */
    AuthenticatedUserIndex,
    /** Int */
    DeletedUserIndex,
    /** MutableMap<String, Any> */
    UserData,
    /** Long */
    DatabaseChangeIncrement,
    /** Int */
    SequenceNumberOfLatestRecord,
    /** LinkedList<MutableMap<OHQMeasurementRecordKey, Any>>, oldest first */
    MeasurementRecords,
}

/** Keys of one measurement record; value types as the simulation delivers them. */
enum class OHQMeasurementRecordKey {
    /** String, "yyyy-MM-dd HH:mm:ss" */
    TimeStampKey,
    /** Float */
    SequenceNumberKey,
    /** Int */
    UserIndexKey,
    /** Int, bit flags (0 when nothing was flagged) */
    BloodPressureMeasurementStatusKey,
    /** String, e.g. "mmHg" */
    BloodPressureUnitKey,
    /** BigDecimal */
    SystolicKey,
    /** BigDecimal */
    DiastolicKey,
    /** BigDecimal */
    MeanArterialPressureKey,
    /** BigDecimal, beats per minute */
    PulseRateKey,
    /** BigDecimal */
    WeightKey,
    /** String, "kg" or "lb" */
    WeightUnitKey,
}

/** Options of a session. */
enum class OHQSessionOptionKey {
    /** Boolean: deliver MeasurementRecords. */
    ReadMeasurementRecordsKey,
    /** Long, milliseconds to wait for an absent device before FailedToConnect. */
    ConnectionWaitTimeKey,
    /** Boolean, accepted; the simulation always delivers every stored record. */
    AllowControlOfReadingPositionToMeasurementRecordsKey,
    /** Boolean, accepted; the simulation has no extended records. */
    AllowAccessToOmronExtendedMeasurementRecordsKey,
}
