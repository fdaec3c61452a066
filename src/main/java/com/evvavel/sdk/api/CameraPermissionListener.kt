package com.evvavel.sdk.api

import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyDenied
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.anyShouldShowRationale
import com.fondesa.kpermissions.request.PermissionRequest

/**
 * Routes a camera permission result to the activity, then detaches so it handles only one result.
 */
class CameraPermissionListener(val request: PermissionRequest, val activity: EvvavelActivity) :
        PermissionRequest.Listener {
    override fun onPermissionsResult(result: List<PermissionStatus>) {
        // Branches are tried in order and only the first match runs. A full grant always wins,
        // and a permanent denial or a rationale shows the dialog before any other denial fails.
        if (result.allGranted()) {
            activity.takePicture()
        } else if (result.anyPermanentlyDenied() || result.anyShouldShowRationale()) {
            activity.showCameraPermissionsDialog()
        } else if (result.anyDenied()) {
            activity.imageCaptureFailed()
        }
        // Removed after handling, so a later request on the same object does not call this
        // listener again.
        request.removeListener(this)
    }

}
