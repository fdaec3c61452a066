/*
 * Robolectric tests of the app's start against the stub backend, with AppDriver.reset run before
 * each one. One test launches the app and follows it to the welcome screen and its texts. The
 * other points the API client at a second server whose app data reports a newer version, and
 * expects the upgrade dialog on the welcome screen.
 */
package com.evvavel

import android.content.Intent
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.stubs.BackendServer
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = AppDriver.reset()

    @Test
    fun startReachesWelcomeWithTheBackendsTexts() {
        AppDriver.launch()
        val welcome = AppDriver.follow()
        assertTrue(welcome is EvvavelWelcomeActivity)
        assertTrue(AppDriver.waitFor { "Welcome to Evvavel" in AppDriver.visibleTexts(welcome!!) })
    }

    @Test
    fun upgradePopupShowsWhenTheBackendsVersionIsNewer() {
        val data = Files.createTempDirectory("stubs-data")
        Files.writeString(data.resolve("app.json"), """{"latestVersion": "3.15"}""")
        val newer = BackendServer(data, 0).start()
        EvvavelApi.baseUrl = newer.url()
        // EvvavelApi.baseUrl is shared by every test in the process, so the finally block restores
        // the default backend and stops the second server even when an assertion fails.
        try {
            val welcome = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), EvvavelWelcomeActivity::class.java))
            assertTrue(AppDriver.waitFor { AppDriver.dialog() != null })
            assertTrue("Upgrade" in AppDriver.visibleTexts(welcome))
        } finally {
            EvvavelApi.baseUrl = AppDriver.backend.url()
            newer.stop()
        }
    }
}
