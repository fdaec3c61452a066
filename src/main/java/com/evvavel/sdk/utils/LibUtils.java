/*
 * Static home of the SDK's process-wide objects and of its persistent settings, all kept in one
 * private SharedPreferences file named after the package. applicationContext must be set before
 * any storage, asset, network or launch helper runs, since each goes through it. The sign-in token
 * is stored as Gson JSON under one key, and readToken turns a missing token into the empty,
 * signed-out AccessToken, so it never returns null.
 */
package com.evvavel.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Patterns;

import com.evvavel.sdk.devices.IDeviceManager;
import com.evvavel.sdk.model.signin.AccessToken;
import com.evvavel.sdk.model.videocall.VideoCallSession;
import com.evvavel.sdk.servicefinder.IServiceFinderManager;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's shared state and local storage: the preferences file named after the package, which
 * EvvavelSettingsActivity reads too.
 */
public final class LibUtils {
    public static final String USER_LOGIN = "USER_LOGIN";
    public static final String USER_LOGIN_OBSOLETE = "com.evvavel.USER_LOGIN";
    public static final String USER_PASSWORD = "USER_PASSWORD";
    public static final String OPEN_ID_JWT = "OPEN_ID_JWT";
    public static final String OPEN_ID_PROVIDER = "OPEN_ID_PROVIDER";
    /**
     * Private keys: these entries are reached only through the typed methods below.
     */
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String MUTE_MODE = "MUTE_MODE";
    private static final String SHOW_APP_REVIEW = "SHOW_APP_REVIEW";

    /**
     * Every helper that touches storage, assets, the network or the package manager dereferences
     * this, so it must be set first.
     */
    public static Context applicationContext;
    /** Opened by the first read or write of local storage. */
    public static SharedPreferences sharedPreferences;
    public static IDeviceManager deviceManager;
    public static IServiceFinderManager serviceFinderManager;
    public static VideoCallSession videoCallSession;
    public static String conversationSessionID = "";
    public static boolean isAskNHSApp = false;

    private LibUtils() {
    }

    /**
     * Opened on first use and cached; getSharedPreferences returns one instance per file name
     * within the process, so a racing first call still ends up with the same object.
     */
    private static SharedPreferences preferences() {
        if (sharedPreferences == null) {
            sharedPreferences = applicationContext.getSharedPreferences(
                    applicationContext.getPackageName(), Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static void saveStringToLocalStorage(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    /** "" when nothing is stored under the key. */
    public static String readStringFromLocalStorage(String key) {
        return preferences().getString(key, "");
    }

    public static void removeStringFromLocalStorage(String key) {
        preferences().edit().remove(key).apply();
    }

    public static void saveToken(AccessToken token) {
        // The whole AccessToken is stored as JSON, its three fields keyed by field name.
        saveStringToLocalStorage(ACCESS_TOKEN, new Gson().toJson(token));
    }

    public static AccessToken readToken() {
        AccessToken token = new Gson().fromJson(readStringFromLocalStorage(ACCESS_TOKEN), AccessToken.class);
        // When Gson yields no object the signed-out token stands in, so callers can read its
        // fields without a null check.
        return token != null ? token : new AccessToken();
    }

    public static boolean hasToken() {
        // Signed in means only a non-empty access token; its expiry is not checked.
        String accessToken = readToken().getAccessToken();
        return accessToken != null && !accessToken.isEmpty();
    }

    public static void saveUserName(String userName) {
        saveStringToLocalStorage(USER_LOGIN, userName);
    }

    public static String readUserName() {
        return readStringFromLocalStorage(USER_LOGIN);
    }

    public static void saveIsMuteMode(boolean isMuteMode) {
        preferences().edit().putBoolean(MUTE_MODE, isMuteMode).apply();
    }

    public static boolean readIsMuteMode() {
        return preferences().getBoolean(MUTE_MODE, false);
    }

    /**
     * Tells a stored false apart from nothing stored, which readIsMuteMode reports alike as false.
     */
    public static boolean hasIsMuteMode() {
        return preferences().contains(MUTE_MODE);
    }

    public static boolean readShowAppReview() {
        return preferences().getBoolean(SHOW_APP_REVIEW, false);
    }

    /** The text of an asset file, "" when it can't be read. */
    public static String readFromFile(String fileName) {
        try (InputStream in = applicationContext.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read() returns -1, appending only the bytes each read filled.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Decoding once at the end keeps multi-byte UTF-8 characters whole even when a buffer
            // read splits them.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isInternetOnline() {
        ConnectivityManager manager =
                (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network counts as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    public static boolean validateEmail(String email) {
        // Null is invalid; anything else must match Android's email pattern in full.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Starts the app anew from its launcher activity. */
    public static void triggerRebirth() {
        Intent intent = applicationContext.getPackageManager()
                .getLaunchIntentForPackage(applicationContext.getPackageName());
        // Without a launcher entry there is nothing to restart.
        if (intent == null) return;
        // NEW_TASK is required to start from a non-activity context; CLEAR_TASK drops the current
        // task's activities so the app begins again at its launcher screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        applicationContext.startActivity(intent);
    }

    public static void makeCall(String phoneNumber, Activity activity) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
        // permission is needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
    }

    /** A new, empty JPEG file in the app's pictures folder, for the camera to write to. */
    public static File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile creates the empty file on disk and adds a random part after the prefix,
        // so two files made in the same second still differ; with a null folder it uses the system
        // temp folder.
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
