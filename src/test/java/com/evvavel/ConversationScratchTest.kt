package com.evvavel

import android.content.Intent
import com.evvavel.ConversationDriver.answerPermission
import com.evvavel.ConversationDriver.loadAvatar
import com.evvavel.ConversationDriver.said
import com.evvavel.ConversationDriver.speak
import com.evvavel.ConversationDriver.tap
import com.evvavel.ConversationDriver.until
import com.evvavel.ConversationDriver.run
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.LibUtils
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationScratchTest {
    @Before
    fun setUp() { AppDriver.reset(); ConversationDriver.signIn() }

    private fun get(path: String): String {
        val c = java.net.URL(AppDriver.backend.url() + path).openConnection() as java.net.HttpURLConnection
        c.setRequestProperty("Authorization", LibUtils.readToken().accessTokenBearer)
        return c.inputStream.readBytes().decodeToString()
    }

    @Test
    fun scratch() {
        val conv = get("conversations"); val settings = get("settings")
        LibUtils.saveStringToLocalStorage("CONVERSATIONS_JSON_KEY", conv)
        LibUtils.saveStringToLocalStorage("SETTINGS_JSON_KEY", settings)
        EvvavelStateMachine.createNewInstance(conv, settings)
        val a = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), EvvavelActivity::class.java)
            .putExtra(EvvavelActivity.HOST_APP_EXTRA, EvvavelActivity.HOST_APP_EVVAVEL))
        answerPermission(a, false)
        loadAvatar(a)
        fun log(m: String) = println("## $m | said=${said(a)} | ${AppDriver.visibleTexts(a)} | ${ConversationDriver.lastCall(a).take(60)}")
        log("loaded")
        println("speak " + speak(a)); log("after welcome")
        println("speak " + speak(a)); log("after feeling speech")
        tap(a, "Good"); run(1500); log("after Good")
        println("speak " + speak(a)); log("after glad speech")
        run(1500); log("activities?")
        a.onBackPressed(); run(500); log("exit dialog")
        tap(a, "Cancel"); run(1500); log("after cancel")
        println("speak " + speak(a)); log("after respeak")
        tap(a, "Walking"); tap(a, "Cycling"); run(300); log("selected")
        tap(a, "Continue"); run(1500); log("after continue")
        println("speak " + speak(a)); log("calendar")
        tap(a, "Done"); run(1500); log("after date")
        println("speak " + speak(a)); log("text input")
        a.findViewById<android.widget.EditText>(com.evvavel.sdk.R.id.input_text_field).setText("anna@example.com")
        a.findViewById<android.view.View>(com.evvavel.sdk.R.id.input_text_send_button).performClick(); run(1500); log("after text")
        println("speak " + speak(a)); log("goodbye")
        until(5.0) { a.isFinishing }; log("finishing=${a.isFinishing}")
        println("result ${shadowOf(a).resultCode} ${shadowOf(a).resultIntent?.extras?.keySet()}")
        println("reports " + ConversationDriver.backend.reports.last())
    }
}
