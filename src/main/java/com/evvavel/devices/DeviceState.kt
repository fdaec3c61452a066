/*
 * Names the device operation phases plus a cancelled state.
 */
package com.evvavel.devices

enum class DeviceState {
    DEVICE_PREPARE,
    DEVICE_PAIR,
    DEVICE_SCAN,
    DEVICE_READ,
    DEVICE_RESET,
    DEVICE_START,
    CANCELED,
}
