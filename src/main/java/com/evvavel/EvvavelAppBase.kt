/*
 * Application base that loads the nativestatemachine library when the class initializes. In
 * onCreate it installs a Timber tree that forwards info-and-above logs to FakeCrashLibrary and
 * enables WebView debugging on debuggable builds. It then registers two high-importance
 * notification channels, each with its own sound, and publishes the application context to
 * LibUtils last, so subclasses can rely on it only after super.onCreate() returns.
 */
package com.evvavel

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.Log
import android.webkit.WebView
import com.evvavel.sdk.utils.LibUtils
import timber.log.Timber

open class EvvavelAppBase : Application() {

    companion object {

        init {
            // Runs in the static initialization of EvvavelAppBase, so the library is loaded before
            // any instance, and thus onCreate, exists; a missing library fails at class load.
            System.loadLibrary("nativestatemachine")
        }

        /**
         * The policy applies only to the calling thread: any network access on it is logged and
         * then kills the process.
         */
        private fun enabledStrictMode() {
            StrictMode.setThreadPolicy(
                StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyLog()
                    .penaltyDeath()
                    .build()
            )
        }
    }

    /** A tree which logs important information for crash reporting.  */
    private class CrashReportingTree : Timber.Tree() {

        /**
         * VERBOSE and DEBUG are dropped; every other priority forwards its message, but a
         * throwable goes on only for ERROR or WARN, so an INFO entry with an exception sends just
         * the text.
         */
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            FakeCrashLibrary.log(priority, tag, message)

            if (t != null) {
                if (priority == Log.ERROR) {
                    FakeCrashLibrary.logError(t)
                } else if (priority == Log.WARN) {
                    FakeCrashLibrary.logWarning(t)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Planted first, so every Timber call made later in startup already reaches this tree.
        Timber.plant(CrashReportingTree())

        // Enable WebView debugging when build type is debug
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // Create notification channels
        createNotificationChannel(
            R.string.daily_checkin_channel_id,
            R.string.daily_checkin_channel_name,
            R.raw.brightpiano
        )

        createNotificationChannel(
            R.string.video_visit_channel_id,
            R.string.video_visit_channel_name,
            R.raw.phoneringing
        )

        LibUtils.applicationContext = applicationContext
    }

    /**
     * Takes resource ids, not strings, and resolves them here; below API 26 the call does nothing.
     */
    private fun createNotificationChannel(channelId: Int, channelName: Int, soundResource: Int) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = getString(channelId)
            val name = getString(channelName)

            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(id, name, importance)

            val defaultSoundUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + soundResource
            )

            val audioAttr = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            channel.setSound(defaultSoundUri, audioAttr)
            channel.enableVibration(true)

            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // If a channel with this id already exists, Android keeps its sound and importance and
            // does not take them from this call.
            notificationManager.createNotificationChannel(channel)
        }
    }
}
