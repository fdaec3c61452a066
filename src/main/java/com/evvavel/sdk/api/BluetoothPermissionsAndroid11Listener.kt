/*
 * Forwards a Bluetooth permission request's results to the activity for checking, then removes
 * itself from that request so it gets no further callbacks.
 */
package com.evvavel.sdk.api

import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.request.PermissionRequest

class BluetoothPermissionsAndroid11Listener(private val request: PermissionRequest, val activity: EvvavelActivity) :
        PermissionRequest.Listener {
    override fun onPermissionsResult(result: List<PermissionStatus>) {
        activity.checkResultsOfBluetoothPermissionsRequest(result)
        request.removeListener(this)
    }

}
