package com.evvavel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.evvavel.sdk.R
import com.evvavel.EvvavelAssessmentsActivity
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.stubs.ConversationRoutes
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Drives a conversation as a person does, against the stubs/ backend. Time runs as on a phone:
 * frames every 16 ms and the clock advanced with the wall clock, so the screen's animations and
 * delays play out while the backend answers. The avatar page runs no JavaScript here: [speak]
 * answers the app's calls into it through the bridge the page calls (window.Android).
 */
object ConversationDriver {

    val backend get() = ConversationRoutes.of(AppDriver.backend)

    /** Signed in through the stub sign-in service, with the phone's media volume up. */
    fun signIn(email: String = "test@evvavel.com") {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // A phone is used by touch: no text field takes the focus just by showing up.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        val c = URL(AppDriver.backend.url() + "signin/").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Amz-Target", "AWSCognitoIdentityProviderService.InitiateAuth")
        c.outputStream.write("""{"AuthFlow":"USER_PASSWORD_AUTH","AuthParameters":
            {"USERNAME":"$email","PASSWORD":"Evvavel2024"}}""".toByteArray())
        val r = JSONObject(c.inputStream.readBytes().decodeToString()).getJSONObject("AuthenticationResult")
        LibUtils.saveToken(AccessToken(r.getString("AccessToken"), r.getString("RefreshToken"), AppDriver.backend.url()))
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
    }

    /** State name -> answer of the last report the backend stored. */
    fun reportAnswers(): Map<String, String> {
        val results = JSONObject(backend.reports.last()).getJSONArray("results")
        return (0 until results.length()).map { results.getJSONObject(it) }.associate { it.getString("stateName") to it.getString("value") }
    }

    /** Lets time pass until the condition holds; false when it did not within the time. */
    fun until(seconds: Double = 20.0, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }

    /** The conversations list, signed in. */
    fun list(email: String = "test@evvavel.com"): Activity {
        signIn(email)
        return AppDriver.start(Intent(RuntimeEnvironment.getApplication(), EvvavelAssessmentsActivity::class.java))
    }

    private var reportsAtOpen = 0

    /** Taps a conversation in the list; its screen, the avatar loaded (microphone refused). */
    fun open(list: Activity, name: String): Pair<Activity, Intent> {
        reportsAtOpen = backend.reports.size
        tap(list, name)
        val intent = shadowOf(list).nextStartedActivityForResult.intent
        val conversation = AppDriver.start(intent)
        answerPermission(conversation, false)
        loadAvatar(conversation)
        return conversation to intent
    }

    /** The conversation screen closes and its final report is stored; its result goes back to the list. */
    fun close(list: Activity, conversation: Pair<Activity, Intent>) {
        check(until { conversation.first.isFinishing }) { "still open: ${said(conversation.first)}" }
        // The report and the screen's closing run side by side, so the report may come later.
        check(until { backend.reports.size > reportsAtOpen && JSONObject(backend.reports.last()).run { optBoolean("finished") || optBoolean("stopped") } })
        shadowOf(list).receiveResult(conversation.second, shadowOf(conversation.first).resultCode, shadowOf(conversation.first).resultIntent)
    }

    /** Answers the microphone permission request of the conversation screen. */
    fun answerPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // The answer ends the pending request, so the screen may ask again.
        Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(activity, false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    /** The avatar page's call to the app, as the loaded page makes it. */
    fun bridge(activity: Activity, name: String) {
        val page = shadowOf(avatar(activity)).getJavascriptInterface("Android")
        page.javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(page)
    }

    fun avatar(activity: Activity): WebView = activity.findViewById(R.id.avatar_view)

    /** The app's last call into the avatar page. */
    fun lastCall(activity: Activity): String = shadowOf(avatar(activity)).lastLoadedUrl ?: ""

    /** The page loads and shows its figure. */
    fun loadAvatar(activity: Activity) {
        until { lastCall(activity).endsWith("AvatarView.html") }
        bridge(activity, "onPageLoaded")
        until { "loadAvatarByUrl" in lastCall(activity) }
        bridge(activity, "onAvatarLoaded")
    }

    /** Waits for the avatar to be given the speech audio, plays it to the end; the audio's URL. */
    fun speak(activity: Activity): String {
        check(until { "say_by_url" in lastCall(activity) }) { "no speech; last call ${lastCall(activity)}" }
        val call = lastCall(activity)
        // Marks the call as answered, so the next speech is told apart even when it says the same.
        avatar(activity).loadUrl("about:blank")
        bridge(activity, "onSpeechStarted")
        bridge(activity, "onSpeechFinished")
        return call
    }

    /** The text of the avatar's speech bubble. */
    fun said(activity: Activity): String =
        activity.findViewById<com.evvavel.sdk.ui.HtmlTextView>(R.id.avatar_speak_text).htmlText

    /** Taps the shown view with this text (or its clickable parent), once it is shown. */
    fun tap(activity: Activity, text: String) {
        var view: View? = null
        check(until {
            view = AppDriver.dialog()?.window?.decorView?.let { find(it, text) } ?: find(activity.window.decorView, text)
            view != null
        }) { "no $text in ${AppDriver.visibleTexts(activity)}" }
        while (view != null && !view!!.hasOnClickListeners()) view = view!!.parent as? View
        view!!.performClick()
    }

    private fun find(view: View, text: String): View? {
        if (!view.isShown) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
