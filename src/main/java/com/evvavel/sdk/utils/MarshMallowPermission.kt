package com.evvavel.sdk.utils

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Runtime permission checks and requests; the answer arrives in the activity's
 * onRequestPermissionsResult under the request code given here.
 */
class MarshMallowPermission(private val activity: Activity) {

    companion object {
        const val CALL_PHONE_PERMISSION_REQUEST_CODE = 7
    }

    fun checkCallPhonePermission(): Boolean =
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED

    fun requestPermissionCallPhone() {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), CALL_PHONE_PERMISSION_REQUEST_CODE)
    }
}
