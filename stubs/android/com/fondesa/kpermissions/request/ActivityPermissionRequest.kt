// Stand-in for the kpermissions library (com.fondesa.kpermissions), written from its callers in this project.
package com.fondesa.kpermissions.request

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fondesa.kpermissions.PermissionStatus
import java.util.concurrent.atomic.AtomicInteger

/**
 * Requests permissions through the activity's ActivityResultRegistry, which calls
 * ActivityCompat.requestPermissions and gets the answer back from onRequestPermissionsResult.
 * The registration is keyed and lifecycle-free, so it can be made at any time; it is dropped
 * as soon as its answer arrives. Results are reported on the main thread.
 */
internal class ActivityPermissionRequest(
        private val activity: ComponentActivity,
        private val permissions: List<String>
) : PermissionRequest {

    private val listeners = ArrayList<PermissionRequest.Listener>()

    override fun addListener(listener: PermissionRequest.Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: PermissionRequest.Listener) {
        listeners.remove(listener)
    }

    override fun send() {
        val missing = permissions.filter { !isGranted(it) }
        if (missing.isEmpty()) {
            report(permissions.map { PermissionStatus.Granted(it) })
            return
        }
        val key = "evvavel.permissions.${nextKey.incrementAndGet()}"
        var launcher: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
                key, ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            launcher?.unregister()
            report(permissions.map { statusAfterRequest(it, grants) })
        }
        launcher.launch(missing.toTypedArray())
    }

    private fun isGranted(permission: String) =
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun statusAfterRequest(permission: String, grants: Map<String, Boolean>): PermissionStatus =
            if (grants[permission] == true || isGranted(permission)) {
                PermissionStatus.Granted(permission)
            } else {
                PermissionStatus.Denied(permission,
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            }

    private fun report(result: List<PermissionStatus>) {
        // A copy, because listeners usually remove themselves while being called.
        listeners.toList().forEach { it.onPermissionsResult(result) }
    }

    private companion object {
        val nextKey = AtomicInteger()
    }
}
