package com.evvavel.sdk.api

import android.app.Activity
import com.evvavel.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** EvvavelWidget as a host app calls it. */
@RunWith(RobolectricTestRunner::class)
class SdkEntryTest {

    @Before
    fun setUp() = AppDriver.reset()

    @Suppress("DEPRECATION")
    private fun loadError(userName: String, password: String, procedureId: String): Int? {
        var code: Int? = null
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EvvavelWidget.initialize(host, userName, password, procedureId, onLoadError = { code = it })
        AppDriver.waitFor { code != null }
        return code
    }

    @Test
    fun loadErrorsAreReportedByCode() {
        assertEquals(EvvavelWidget.UNKNOWN_ERROR, loadError("", "Evvavel2024", "daily-checkin"))
        assertEquals(EvvavelWidget.INVALID_LOGIN_PASSWORD_ERROR, loadError("test@evvavel.com", "wrong", "daily-checkin"))
        assertEquals(EvvavelWidget.INVALID_PROCEDURE_ID_ERROR, loadError("test@evvavel.com", "Evvavel2024", "nope"))
    }
}
