package com.evvavel.sdk.logic;

import androidx.annotation.NonNull;

/**
 * Result codes and device names as plain strings. Each prefix (PREPARE_, SCAN_, PAIR_, READ_,
 * RESET_) marks the phase a code belongs to. Code that matches on these must use the string
 * values, not the constant names.
 */
public final class Devices {
    public static final String ERROR_BLUETOOTH_OFF = "PREPARE_BLUETOOTH_OFF";                         // Send this if Bluetooth is disabled
    public static final String ERROR_NOT_COMPATIBLE = "PREPARE_NOT_COMPATIBLE";                        // Send this if Bluetooth is not supported
    public static final String ERROR_NEED_PERMISSION = "PREPARE_NEED_PERMISSION";                      // Send this if Bluetooth is not authorized
    public static final String ERROR_PERMISSIONS_RESTRICTED = "PREPARE_PERMISSIONS_RESTRICTED";        // Send this if Bluetooth is restricted
    public static final String ERROR_PERMISSIONS_PREVIOUSLY_DENIED = "PREPARE_PERMISSIONS_PREVIOUSLY_DENIED";  // Send this if Bluetooth was denied and can't be asked again
    /**
     * The constant name spells AUTHENTIFICATION, but the value sent is spelled AUTHENTICATION.
     * Matching must use the value.
     */
    public static final String ERROR_SDK_AUTHENTIFICATION_FAILED = "PREPARE_SDK_AUTHENTICATION_FAILED";  // Send this if the device SDK authentication failed
    public static final String ERROR_DEVICE_NOT_PAIRED = "PREPARE_DEVICE_NOT_PAIRED";                  // Send this if the device is not paired
    /**
     * Despite the constant's name, the value is PREPARE_ERROR_RECEIVED, so it belongs with the
     * other prepare-phase codes.
     */
    public static final String ERROR_UNKNOWN_RECEIVED = "PREPARE_ERROR_RECEIVED";                     // Send this if some unknown value is received
    public static final String SCAN_NOT_FOUND = "SCAN_NOT_FOUND";                                        // Send this if the device wasn't found
    public static final String READ_DEVICE_NOT_REGISTERED = "READ_DEVICE_NOT_REGISTERED";
    public static final String PAIR_REGISTRATION_ERROR = "PAIR_REGISTRATION_ERROR";
    /**
     * This is the only code without a phase prefix.
     */
    public static final String ERROR_SYNCHRONIZATION = "ERROR_SYNCHRONIZATION";
    /**
     * As with the prepare code, the name says AUTHENTIFICATION while the value says
     * AUTHENTICATION.
     */
    public static final String PAIR_AUTHENTIFICATION_ERROR = "PAIR_AUTHENTICATION_ERROR";
    public static final String READ_DEVICE_NOT_FOUND = "READ_DEVICE_NOT_FOUND";
    public static final String READ_FAILED_TO_INITIALIZE = "READ_FAILED_TO_INITIALIZE";
    public static final String READ_INVALID_READING = "READ_INVALID_READING";
    public static final String READ_HISTORICAL_MEASUREMENTS_RECEIVED = "READ_HISTORICAL_MEASUREMENTS_RECEIVED";
    public static final String READ_TIMEOUT = "READ_TIMEOUT";
    public static final String READ_CANCELLED = "READ_CANCELLED";
    /**
     * Pair, scan and read each have their own catch-all code, separate from the prepare-phase
     * ERROR_UNKNOWN_RECEIVED.
     */
    public static final String PAIR_ERROR_RECEIVED = "PAIR_ERROR_RECEIVED";                     // Send this if some unknown value is received
    public static final String SCAN_ERROR_RECEIVED = "SCAN_ERROR_RECEIVED";                     // Send this if some unknown value is received
    public static final String READ_ERROR_RECEIVED = "READ_ERROR_RECEIVED";                     // Send this if some unknown value is received
    public static final String SCAN_INVALID_DEVICE_MODEL_OR_TYPE = "SCAN_INVALID_DEVICE_MODEL_OR_TYPE";        // Send this if the brand/model/type combination is invalid
    public static final String PAIR_INVALID_DEVICE_MODEL_OR_TYPE = "PAIR_INVALID_DEVICE_MODEL_OR_TYPE";        // Send this if the brand/model/type combination is invalid
    public static final String READ_INVALID_DEVICE_IDENTIFIER = "READ_INVALID_DEVICE_IDENTIFIER";  // Send this if the identifier is invalid
    public static final String READ_COMMUNICATION_ERROR = "READ_COMMUNICATION_ERROR"; // Send this if communication between the app and the device failed
    public static final String READ_MEASUREMENT_POSITION_ERROR = "READ_MEASUREMENT_POSITION_ERROR";   // Send this if the user measured at a wrong position
    public static final String READ_MEMORY_ACCESS_ERROR = "READ_MEMORY_ACCESS_ERROR";             // Send this if no memory access to the device
    public static final String READ_CUFF_TOO_LOOSE = "READ_CUFF_TOO_LOOSE";                      // Send this if the cuff is too loose
    public static final String READ_PULSE_TOO_LOW = "READ_PULSE_TOO_LOW";                        // Send this if pulse is too low
    public static final String READ_PULSE_TOO_HIGH = "READ_PULSE_TOO_HIGH";                        // Send this if pulse is too high
    public static final String READ_ARRYTHMIA_DETECTED = "READ_ARRYTHMIA_DETECTED";               // Send this if ARRYTHMIA is detected
    public static final String READ_BODY_MOVEMENT = "READ_BODY_MOVEMENT";                           // Send this if BODY_MOVEMENT is detected
    public static final String READ_CONNECTION_ERROR = "READ_CONNECTION_ERROR";                     // Send this if CONNECTION_ERROR is detected
    public static final String READ_MAX_WEIGHT_EXCEEDED = "READ_MAX_WEIGHT_EXCEEDED";                     // Send this if MAX_WEIGHT_EXCEEDED is detected
    public static final String READ_NO_STEADY_READING = "READ_NO_STEADY_READING";                     // Send this if NO_STEADY_READING is detected
    public static final String READ_POWERED_OFF = "READ_POWERED_OFF";                     // Send this if READ_POWERED_OFF is detected
    public static final String READ_NO_MEMORY_ERROR = "READ_NO_MEMORY_ERROR";                     // Send this if NO_MEMORY_ERROR is detected
    public static final String READ_LOW_BATTERY = "READ_LOW_BATTERY";                     // Send this if READ_LOW_BATTERY is detected
    public static final String READ_DISCONNECTED = "READ_DISCONNECTED";                     // Send this if READ_DISCONNECTED is detected
    public static final String READ_BUSY = "READ_BUSY";                     // Send this if READ_BUSY is detected
    public static final String RESET_NO_DEVICES_REGISTERED = "RESET_NO_DEVICES_REGISTERED"; // Send this if no devices registered
    public static final String RESET_IO_ERROR = "RESET_IO_ERROR"; // Send this if IO error occurred
    public static final String RESET_ERROR = "RESET_ERROR"; // Send this if unknown error occurred

    /**
     * Brand and model names are exact, case-sensitive strings, for example "iHealth" with a
     * lowercase i. A comparison with equals must match the case.
     */
    public static final String BRAND_OMRON = "Omron";
    public static final String MODEL_HEM9200T = "HEM9200T";
    public static final String MODEL_HN290T = "HN290T";

    public static final String BRAND_IHEALTH = "iHealth";
    public static final String MODEL_HS4S = "HS4S";

    /**
     * The class has no instance state, so toString always returns the same fixed text.
     */
    @NonNull
    @Override
    public String toString() {
        return "Devices{}";
    }
}
