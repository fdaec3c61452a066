package com.evvavel.sdk.api

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyDenied
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.anyShouldShowRationale
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.concurrent.atomic.AtomicBoolean

class EvvavelActivity : EvvavelBaseActivity() {

    internal lateinit var binding: ActivityEvvavelBinding
    internal lateinit var viewModel: EvvavelViewModel
    private var isAvatarPaused = false
    private val speechRecognizer: SpeechRecognizer = SpeechRecognizer()

    private var evvavelDataExecutor: EvvavelDataExecutor? = null
    private var evvavelDeviceManager: IDeviceManager? = null

    internal var procedureId = ""
    internal val isAssessmentStarted = AtomicBoolean(false)
    private val isAssessmentPaused = AtomicBoolean(false)
    private val readyToLoadAssessment = AtomicBoolean(false)

    /** Stops a running assessment, reports it and cancels device handling */
    private fun stopAssessmentByButtonOrMenu() {
        // Reporting happens only for a started assessment, but state records are saved and device
        // handling is cancelled even when none was started.
        if (isAssessmentStarted.get()) {
            // The state machine is force-finished and its action executor cleared before the
            // result JSON is composed, so the report reflects the finished state.
            EvvavelStateMachine.instance.forceFinish()
            EvvavelStateMachine.instance.actionExecutor = null
            val outputJson = EvvavelStateMachine.instance.composeAssessmentResultJson(false)

            // sends the final report
            viewModel.sendAssessmentFinalReport(outputJson)
        }

        // saves the states's records
        evvavelDataExecutor?.saveStateRecords()

        evvavelDeviceManager?.handleCancel()

        finishActivityWithResult()
    }

    private fun finishActivityWithResult() {
        viewModel.symptomCheckerOutcomeResult
    }

    override fun onStop() {
        super.onStop()
        isAssessmentPaused.set(true)
        // The avatar is muted and its audio stopped only for a running assessment whose avatar is
        // not already paused; speech recognition is stopped in every case.
        if (!isAvatarPaused && isAssessmentStarted.get()) {
            stopAvatarSpeechDownloadTimer()
            binding.avatarView.setHostVolume(0)
            binding.avatarView.stopAudio()
        }
        speechRecognizer.stop()
    }

    override fun onStart() {
        super.onStart()
        isAssessmentPaused.set(false)
        if (isAssessmentStarted.get()) {
            if (!isAvatarPaused) {
                // Restores the volume that onStop set to 0.
                binding.avatarView.setHostVolume(10)
                val stateType = EvvavelStateMachine.instance.currentState.type
                // Any state not listed below restarts from its beginning on return to the
                // foreground.
                when (stateType) {
                    // These states are not restarted
                    StateType.DOS_LOCATOR_WITH_MAP, StateType.PLUGGABLE_WIDGET, StateType.GOOGLE_AUTH_TOKEN -> {
                    }
                    else -> EvvavelStateMachine.instance.resetToBeginOfCurrentState()
                }
            }
        } else if (readyToLoadAssessment.get()) {
            // The procedure starts here only once; setting isAssessmentStarted afterwards makes
            // later onStart calls take the resume branch instead.
            EvvavelStateMachine.instance.startWithProcedureID(procedureId)
            isAssessmentStarted.set(true)
        }
    }

    /**
     * Before Android 12, location and storage grants are enough; success is reported at once when
     * both are already held.
     */
    private fun requestPermissionsForBluetoothDeviceUsageInAndroid11AndLower() {
        val isFineLocationGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isWriteStorageGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (isFineLocationGranted && isWriteStorageGranted) {
            EvvavelStateMachine.instance.receivedResult("__device_status", "success")
        } else {
            val request = permissionsBuilder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE).build()
            request.send { results -> checkResultsOfBluetoothPermissionsRequest(results) }
        }
    }

    /**
     * From Android 12 the BLUETOOTH_CONNECT, BLUETOOTH_SCAN and BLUETOOTH_ADVERTISE runtime
     * permissions are also needed.
     */
    private fun requestPermissionsForBluetoothDeviceUsageInAndroid12AndAbove() {
        val isFineLocationGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isWriteStorageGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val isBluetoothConnectGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        val isBluetoothScanGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        val isBluetoothAdvertiseGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
        if (isFineLocationGranted && isWriteStorageGranted && isBluetoothConnectGranted && isBluetoothScanGranted && isBluetoothAdvertiseGranted)
        {
            EvvavelStateMachine.instance.receivedResult("__device_status", "success")
        } else {
            // All five permissions are requested together, even those already granted.
            val request = permissionsBuilder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE).build()
            request.send { results -> checkResultsOfBluetoothPermissionsRequest(results) }
        }
    }

    /**
     * Branches are tried in order and only the first match runs; if none matches, the state
     * machine gets no "__device_status" result from this call.
     */
    internal fun checkResultsOfBluetoothPermissionsRequest(results: List<PermissionStatus>) {
        when {
            results.allGranted() -> EvvavelStateMachine.instance.receivedResult("__device_status", "success")
            results.anyDenied() -> EvvavelStateMachine.instance.receivedResult("__device_status", "failure")
            results.anyPermanentlyDenied() || results.anyShouldShowRationale() -> showBluetoothPermissionsDialog()
        }
    }

    private fun showBluetoothPermissionsDialog() {
        val permissionsTitle = Localization.getString("PERMISSIONS")
        val openSettingsText = Localization.getString("OPEN_SETTINGS")
        val cancelText = Localization.getString("CANCEL")

        val builder = this.createAlertDialogBuilder(permissionsTitle,
            "These permissions are required in order to the device be able to pair with other devices using bluetooth. Both Location and Storage permissions are required. Please give this app access in App Settings > Permissions.")
        // The settings screen is opened for result with request code 1201.
        builder.setPositiveButton(openSettingsText) { _, _ ->
            startAppSettingsActivityForResult(1201)
        }
        // Cancelling or dismissing the dialog sends nothing to the state machine.
        builder.setNegativeButton(cancelText) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val alert = builder.show()
        Themes.stylizeDialogButtons(alert)
    }

    private fun startAppSettingsActivityForResult(requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // A "package" URI with this app's package name opens this app's own details page.
        intent.data = Uri.fromParts("package", packageName, null)
        startActivityForResult(intent, requestCode)
    }

}
