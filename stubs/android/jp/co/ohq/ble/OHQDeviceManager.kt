// Stand-in for the Omron OHQ BLE SDK (jp.co.ohq.ble), written from its callers in com.evvavel.devices: no Bluetooth, it simulates the devices (see SimulatedOHQDevice).
package jp.co.ohq.ble

import android.content.Context
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import jp.co.ohq.ble.enumerate.OHQCompletionReason
import jp.co.ohq.ble.enumerate.OHQConnectionState
import jp.co.ohq.ble.enumerate.OHQDataType
import jp.co.ohq.ble.enumerate.OHQDeviceCategory
import jp.co.ohq.ble.enumerate.OHQDeviceInfoKey
import jp.co.ohq.ble.enumerate.OHQSessionOptionKey

/**
 * Scans and sessions against simulated devices. Every callback runs on one background thread,
 * "ohq-simulated-ble", as a Bluetooth stack's would; callers move work to their own threads.
 *
 * Scan: one report of the found device (a map with AddressKey) after SCAN_DELAY_MS, then nothing
 * until stopScan, whose completion is Canceled. A new scan replaces a running one silently.
 * Session: Connecting; Connected; the data (DeviceCategory, ModelName, CurrentTime, BatteryLevel,
 * SequenceNumberOfLatestRecord, and MeasurementRecords when ReadMeasurementRecordsKey is true);
 * Disconnecting; Disconnected; completion with the data file's completionReason (default
 * Disconnected). Steps are STEP_MS apart. An address with no simulated device fails with
 * FailedToConnect after ConnectionWaitTimeKey ms; a second session on a busy address completes
 * Busy at once; cancelSessionWithDevice ends a running session with Disconnected and Canceled.
 */
class OHQDeviceManager private constructor() {

    private class Scan(val completion: (OHQCompletionReason) -> Unit)

    private inner class Session(
            val address: String,
            val connectionObserver: (OHQConnectionState) -> Unit,
            val completion: (OHQCompletionReason) -> Unit
    ) {
        @Volatile
        var finished = false

        /** Runs [step] after [delayMs] unless the session has ended by then. */
        fun later(delayMs: Long, step: () -> Unit) {
            worker.schedule({ if (!finished) step() }, delayMs, TimeUnit.MILLISECONDS)
        }

        /** Ends the session once; false when it had already ended. */
        fun end(): Boolean = synchronized(lock) {
            if (finished) return false
            finished = true
            if (sessions[address] === this) sessions.remove(address)
            true
        }

        fun finish(reason: OHQCompletionReason) {
            if (!end()) return
            connectionObserver(OHQConnectionState.Disconnected)
            completion(reason)
        }
    }

    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "ohq-simulated-ble").apply { isDaemon = true }
    }
    private val lock = Any()
    private var scan: Scan? = null
    private val sessions = HashMap<String, Session>()

    fun scanForDevicesWithCategories(
            categories: List<OHQDeviceCategory>,
            observer: (Map<OHQDeviceInfoKey, Any>) -> Unit,
            completion: (OHQCompletionReason) -> Unit
    ) {
        val thisScan = Scan(completion)
        val wanted = categories.toList()
        synchronized(lock) { scan = thisScan }
        worker.schedule({
            if (synchronized(lock) { scan === thisScan }) {
                wanted.asSequence().mapNotNull { SimulatedOHQDevice.load(it) }.firstOrNull()?.let {
                    observer(mapOf(OHQDeviceInfoKey.AddressKey to it.address))
                }
            }
        }, SCAN_DELAY_MS, TimeUnit.MILLISECONDS)
    }

    fun stopScan() {
        val stopped = synchronized(lock) { scan.also { scan = null } } ?: return
        worker.execute { stopped.completion(OHQCompletionReason.Canceled) }
    }

    fun startSessionWithDevice(
            identifier: String,
            dataObserver: (OHQDataType, Any) -> Unit,
            connectionObserver: (OHQConnectionState) -> Unit,
            completion: (OHQCompletionReason) -> Unit,
            options: Map<OHQSessionOptionKey, Any>
    ) {
        if (identifier.isBlank()) {
            worker.execute { completion(OHQCompletionReason.InvalidDeviceIdentifier) }
            return
        }
        val session = Session(identifier, connectionObserver, completion)
        val busy = synchronized(lock) {
            if (sessions.containsKey(identifier)) true else { sessions[identifier] = session; false }
        }
        if (busy) {
            worker.execute { completion(OHQCompletionReason.Busy) }
            return
        }
        val readRecords = options[OHQSessionOptionKey.ReadMeasurementRecordsKey] == true
        val connectionWaitMs = (options[OHQSessionOptionKey.ConnectionWaitTimeKey] as? Number)?.toLong() ?: 0L

        session.later(0) {
            connectionObserver(OHQConnectionState.Connecting)
            val device = SimulatedOHQDevice.find(identifier)
            if (device == null) {
                session.later(connectionWaitMs) { session.finish(OHQCompletionReason.FailedToConnect) }
                return@later
            }
            session.later(STEP_MS) { connectionObserver(OHQConnectionState.Connected) }
            session.later(2 * STEP_MS) {
                val now = Date()
                dataObserver(OHQDataType.DeviceCategory, device.category)
                dataObserver(OHQDataType.ModelName, device.modelName)
                dataObserver(OHQDataType.CurrentTime, SimulatedOHQDevice.formatTime(now))
                dataObserver(OHQDataType.BatteryLevel, device.batteryLevel)
                dataObserver(OHQDataType.SequenceNumberOfLatestRecord, device.latestSequenceNumber())
                if (readRecords) dataObserver(OHQDataType.MeasurementRecords, device.measurementRecords(now))
            }
            session.later(3 * STEP_MS) {
                connectionObserver(OHQConnectionState.Disconnecting)
                session.finish(device.completionReason)
            }
        }
    }

    fun cancelSessionWithDevice(identifier: String) {
        val session = synchronized(lock) { sessions[identifier] } ?: return
        if (!session.end()) return
        worker.execute {
            session.connectionObserver(OHQConnectionState.Disconnected)
            session.completion(OHQCompletionReason.Canceled)
        }
    }

    companion object {
        private const val SCAN_DELAY_MS = 300L
        private const val STEP_MS = 100L

        private var instance: OHQDeviceManager? = null

        /** The one manager of the process; the context is not needed by the simulation. */
        @JvmStatic
        @Synchronized
        fun init(context: Context): OHQDeviceManager = instance ?: OHQDeviceManager().also { instance = it }
    }
}
