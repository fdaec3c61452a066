// Stand-in for the kpermissions library (com.fondesa.kpermissions), written from its callers in this project.
package com.fondesa.kpermissions.request

import com.fondesa.kpermissions.PermissionStatus

/**
 * A runtime-permission request that can be sent more than once. Every send reports one result,
 * one status per requested permission in the order given, to the listeners attached at that time.
 */
interface PermissionRequest {
    fun addListener(listener: Listener)

    /** Safe to call from inside [Listener.onPermissionsResult]. */
    fun removeListener(listener: Listener)

    /** Asks the platform for the permissions not granted yet; reports at once when all are. */
    fun send()

    interface Listener {
        fun onPermissionsResult(result: List<PermissionStatus>)
    }
}
