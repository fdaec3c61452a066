/*
 * Robolectric tests of the signed-in conversations list. One checks that the backend's
 * conversation titles show, that the page's onPageLoaded call makes the app load the avatar, and
 * that the settings icon starts the settings screen. The other replaces the saved token with a
 * rejected one and expects the app to move to welcome and clear the token.
 */
package com.evvavel

import android.content.Intent
import android.view.View
import com.evvavel.ConversationDriver.until
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.utils.LibUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AssessmentsTest {

    @Before
    fun setUp() = AppDriver.reset()

    @Test
    fun listShowsTheBackendsConversationsWithTheAvatarAndOpensSettings() {
        val list = ConversationDriver.list()
        assertTrue(until { AppDriver.visibleTexts(list).containsAll(listOf("Daily check-in", "Sleep diary", "Blood pressure reading")) })
        ConversationDriver.bridge(list, "onPageLoaded")
        assertTrue(until { "loadAvatarByUrl" in ConversationDriver.lastCall(list) })
        list.findViewById<View>(R.id.settings_image).performClick()
        assertEquals(EvvavelSettingsActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun anExpiredSessionGoesToWelcome() {
        ConversationDriver.signIn()
        // This replaces the token that signIn saved with one whose access value is "expired" and
        // whose refresh value is empty, so the list screen's requests cannot succeed with it.
        LibUtils.saveToken(AccessToken("expired", "", AppDriver.backend.url()))
        val app = RuntimeEnvironment.getApplication()
        AppDriver.start(Intent(app, EvvavelAssessmentsActivity::class.java))
        assertTrue(until { shadowOf(app).peekNextStartedActivity()?.component?.className == EvvavelWelcomeActivity::class.java.name })
        assertFalse(LibUtils.hasToken())
    }
}
