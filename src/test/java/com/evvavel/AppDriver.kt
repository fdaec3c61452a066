package com.evvavel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.stubs.BackendServer
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Runs the app under Robolectric as a person sees it, against the stubs/ backend. */
object AppDriver {

    val backend: BackendServer by lazy {
        BackendServer(BackendServer.dataDir(), 0).start().also {
            System.setProperty("evvavel.api.url", it.url())
        }
    }

    /** A fresh start: the backend runs and nothing of an earlier test's storage is kept. */
    fun reset() {
        backend
        LibUtils.sharedPreferences = null
        // Robolectric creates no provider of the manifest; the phone creates Picasso's at start.
        Robolectric.buildContentProvider(PicassoProvider::class.java).create()
    }

    /** Runs the main looper until the condition holds or the time is up. */
    fun waitFor(seconds: Long = 15, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** The manifest's launcher activity, created and resumed. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Waits for the activity that the app starts next, and starts it. */
    fun follow(seconds: Long = 15): Activity? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var next: Intent? = null
        waitFor(seconds) { next = app.nextStartedActivity; next?.component != null }
        return next?.takeIf { it.component != null }?.let { start(it) }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The texts a person sees on the screen, top to bottom, dialogs last. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        collect(activity.window.decorView, texts)
        dialog()?.window?.decorView?.let { collect(it, texts) }
        return texts
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }

    /** The screen as a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
