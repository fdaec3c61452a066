/*
 * Application subclass that runs the base setup, then sets avatar defaults and hands LibUtils a
 * DeviceManager.
 */
package com.evvavel

import com.evvavel.devices.DeviceManager
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.LibUtils

class EvvavelApp : EvvavelAppBase() {

    override fun onCreate() {
        super.onCreate()

        AvatarSettings.setAvatarDefaults("Molly", "3", "1", "3")
        LibUtils.deviceManager = DeviceManager(this)
    }
}
