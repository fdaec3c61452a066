/*
 * Reports a microphone permission request's outcome through the callback, then removes itself from
 * the request.
 */
package com.evvavel.sdk.api

import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.request.PermissionRequest

class RecordAudioPermissionListener(val request: PermissionRequest, val onResult: (granted: Boolean) -> Unit, val activity: EvvavelActivity) : PermissionRequest.Listener {
    override fun onPermissionsResult(result: List<PermissionStatus>) {
        // The callback gets true only if every requested permission was granted; any other outcome
        // gives false and also shows a toast.
        if (result.allGranted()) {
            onResult(true)
        } else {
            onResult(false)
            activity.microphonePermissionDisableToast()
        }
        request.removeListener(this)
    }

}
