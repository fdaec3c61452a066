// Stand-in for the kpermissions library (com.fondesa.kpermissions), written from its callers in this project.
package com.fondesa.kpermissions.extension

import androidx.activity.ComponentActivity
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.request.ActivityPermissionRequest
import com.fondesa.kpermissions.request.PermissionRequest

/** Starts a request for the given runtime permissions on this activity. */
fun ComponentActivity.permissionsBuilder(vararg permissions: String): PermissionRequestBuilder =
        PermissionRequestBuilder(this, permissions.toList())

class PermissionRequestBuilder internal constructor(
        private val activity: ComponentActivity,
        private val permissions: List<String>
) {
    fun build(): PermissionRequest {
        require(permissions.isNotEmpty()) { "No permission to request" }
        return ActivityPermissionRequest(activity, permissions)
    }
}

/** Sends the request and passes its next result, only that one, to [callback]. */
fun PermissionRequest.send(callback: (List<PermissionStatus>) -> Unit) {
    addListener(object : PermissionRequest.Listener {
        override fun onPermissionsResult(result: List<PermissionStatus>) {
            removeListener(this)
            callback(result)
        }
    })
    send()
}
