/*
 * Drives the "Health services" conversation through its real screens under Robolectric.
 * servicesList opens the conversation list, open starts the conversation, and speak and tap
 * advance it. When the conversation opens another activity for a result, next takes that launch
 * from the recorded ones, skipping permission requests. visit then starts it, lets the test use it
 * until it finishes, and delivers its result code and intent back to the conversation screen. Each
 * test ends by closing the conversation and checking the answers reported to
 * ConversationDriver.backend.
 */
package com.evvavel.sdk.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.AppDriver
import com.evvavel.ConversationDriver
import com.evvavel.ConversationDriver.answerPermission
import com.evvavel.ConversationDriver.close
import com.evvavel.ConversationDriver.list
import com.evvavel.ConversationDriver.open
import com.evvavel.ConversationDriver.said
import com.evvavel.ConversationDriver.speak
import com.evvavel.ConversationDriver.tap
import com.evvavel.ConversationDriver.until
import com.evvavel.sdk.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.io.File

/** The health services conversation: pages, documents, media and the other services it opens. */
@RunWith(RobolectricTestRunner::class)
class ServicesConversationTest {

    @Before
    fun setUp() = AppDriver.reset()

    /** The next screen the conversation opens for a result (permission requests aside). */
    private fun next(screen: Activity): ShadowActivity.IntentForResult {
        // until retries the block, so each pass takes the next recorded launch. Permission-request
        // launches are consumed and dropped, since nextStartedActivityForResult removes what it
        // returns.
        var started: ShadowActivity.IntentForResult? = null
        check(until { started = shadowOf(screen).nextStartedActivityForResult
            started != null && started!!.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }) {
            "nothing opened; ${said(screen)} ${AppDriver.visibleTexts(screen)}" }
        return started!!
    }

    /** Opens the screen the conversation starts, uses it until it closes and hands its result back. */
    private fun visit(screen: Activity, use: (Activity) -> Unit) {
        val started = next(screen)
        val page = AppDriver.start(started.intent)
        use(page)
        // The result is handed back only after the page has finished, so resultCode and
        // resultIntent are the ones it set.
        assertTrue(until { page.isFinishing })
        shadowOf(screen).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    /** The list, scrolled to its last conversation, this one. */
    private fun servicesList() = list().also { list ->
        val menu = list.findViewById<RecyclerView>(com.evvavel.R.id.assessment_menu_recycler_view)
        // Waits for more than four items before scrolling to the last index; with itemCount 5 that
        // is position 4.
        until { (menu.adapter?.itemCount ?: 0) > 4 }
        menu.scrollToPosition(menu.adapter!!.itemCount - 1)
    }

    @Test
    fun aWebPageResultAndADynamicStateAnswerComeBackToTheEngine() {
        val list = servicesList()
        // open returns a pair whose first element is the conversation screen; close takes the same
        // pair later.
        val conversation = open(list, "Health services")
        val screen = conversation.first
        speak(screen)
        tap(screen, "Read about sleep")
        // "Open the page" starts the web page for result. Its WebView must have loaded the sleep
        // URL before Done closes it.
        tap(screen, "Open the page")
        visit(screen) { page ->
            assertEquals("https://www.example/sleep", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
            tap(page, "Done")
        }
        speak(screen)
        assertEquals("Go to bed at the same time every day.", said(screen))
        speak(screen)
        assertEquals("Keep your bedroom dark and quiet.", said(screen))
        // Counts reports before the final line, so the check after close shows at least two more
        // were sent.
        val reports = ConversationDriver.backend.reports.size
        speak(screen)
        assertEquals("That's all for today.", said(screen))
        close(list, conversation)
        assertTrue(ConversationDriver.backend.reports.size >= reports + 2)
        // The page state's answer is the label that was tapped.
        assertEquals("Open the page", ConversationDriver.reportAnswers()["sleep_page"])
    }

    @Test
    fun theOtherServicesRunThroughTheScreenToTheEnd() {
        // Declaring telephony and a camera app that resolves ACTION_IMAGE_CAPTURE lets the call
        // and photo states launch their intents.
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        packages.addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })
        val list = servicesList()
        val conversation = open(list, "Health services")
        val screen = conversation.first
        speak(screen)
        tap(screen, "More services")
        visit(screen) { pdf ->
            // The document came: a failed download closes the viewer.
            assertFalse(until(2.0) { pdf.isFinishing })
            tap(pdf, "Done")
            // Reuses the viewer's intent with the last path segment of its URL replaced by
            // missing.pdf, so the download fails and that viewer must finish on its own.
            val missing = AppDriver.start(Intent(pdf.intent).putExtra(PdfViewActivity.URL_EXTRA,
                pdf.intent.getStringExtra(PdfViewActivity.URL_EXTRA)!!.substringBeforeLast('/') + "/missing.pdf"))
            assertTrue(until { missing.isFinishing })
        }
        tap(screen, "Got it")
        tap(screen, "Done stretching")
        // The page opened after the stretching step closes with Done.
        visit(screen) { page -> tap(page, "Done") }
        val widget = screen.findViewById<View>(R.id.pluggable_widget_control)
        assertTrue(until { widget.visibility == View.VISIBLE })
        // Posts a sendResults message through the WVJBNative JavaScript interface, as the web
        // widget would. postMessage is reached by reflection and made accessible first, and "slept
        // well" becomes the diary answer.
        val bridge = shadowOf(screen.findViewById<WebView>(R.id.wvJBWebView)).getJavascriptInterface("WVJBNative")
        bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"handlerName": "sendResults", "data": "slept well"}""")
        // Once CAMERA is granted, the conversation launches the capture intent. The test writes
        // into the single file under Pictures that the screen created as its target, then returns
        // RESULT_OK with no data.
        assertTrue(until { shadowOf(screen).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CAMERA) == true })
        answerPermission(screen, true)
        val camera = next(screen)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures")!!.listFiles()!!.single()
        photo.writeText("a photo")
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        // Google's sign-in screen, with no Play services on this phone, ends at once without an account.
        visit(screen) { }
        // "Yes" leads to a CALL_PHONE request. Once it is granted, the dial to tel:111 is only
        // started after close.
        tap(screen, "Yes")
        assertTrue(until { shadowOf(screen).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.CALL_PHONE) == true })
        answerPermission(screen, true)
        speak(screen)
        assertEquals("Thank you. Goodbye.", said(screen))
        close(list, conversation)
        assertEquals("tel:111", shadowOf(screen).nextStartedActivity.dataString)
        // The photo's bytes reach backend.audio under the file's name.
        assertEquals("a photo", ConversationDriver.backend.audio[photo.name]?.decodeToString())
        val answers = ConversationDriver.reportAnswers()
        // Button states record their label and service states record "success". The fitness state
        // records "failure" because its sign-in ends without an account.
        assertEquals(listOf("success", "Got it", "Done stretching", "success", "slept well", "success", "failure", "success"),
            listOf("guide", "posture", "exercise", "nhs", "diary", "photo", "fitness", "call").map { answers[it] })
    }
}
