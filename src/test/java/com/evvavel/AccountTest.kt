/*
 * End-to-end account tests that drive the app's screens under Robolectric through AppDriver,
 * against the stub backend. Activities the app starts are not launched on their own. Each test
 * reads the next started intent and either checks its class or starts it with AppDriver.follow,
 * walking the screens one by one. The flows covered are sign-in and its failure, the login deep
 * link, reuse of a saved token, account creation with its field and password checks, refusal of a
 * program code, password reset, the settings pages, sign-out and token refresh.
 */
package com.evvavel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.LibUtils
import android.graphics.Color
import com.evvavel.sdk.viewmodel.EvvavelBaseViewModel
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.ui.TextFileViewerActivity
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AppDriver.reset()

    /** The next activity the app starts, without starting it. */
    private fun nextStarted(): Intent? {
        // Reading nextStartedActivity takes the intent off Robolectric's queue, so a second call
        // sees the next one.
        var next: Intent? = null
        AppDriver.waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        return next
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    private fun welcome() = AppDriver.start(Intent(app, EvvavelWelcomeActivity::class.java))

    /**
     * Walks from welcome to login, fills in the test account and presses continue. It returns the
     * login screen without waiting for the outcome.
     */
    private fun signIn(password: String = "Evvavel2024"): Activity {
        welcome().click(R.id.login_existing_button)
        val login = AppDriver.follow()!!
        login.type(R.id.email_field, "test@evvavel.com")
        login.type(R.id.password_field, password)
        login.click(R.id.continue_button)
        return login
    }

    private fun assertAssessmentsNext() =
        assertEquals(EvvavelAssessmentsActivity::class.java.name, nextStarted()?.component?.className)

    /**
     * Presses a button of the latest showing dialog; it fails when no dialog shows or that dialog
     * is not an AlertDialog.
     */
    private fun clickDialogButton(which: Int) = (AppDriver.dialog() as AlertDialog).getButton(which).performClick()

    @Test
    fun signInReachesAssessments() {
        signIn()
        assertAssessmentsNext()
        assertTrue(LibUtils.hasToken())
        // Signing in also points the API at the environment the token names, here the stub
        // backend's URL.
        assertEquals(AppDriver.backend.url(), EvvavelApi.baseUrl)
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val login = signIn("wrong-password1")
        // The service's refusal text appears on the login screen, no screen follows and no token
        // is saved.
        assertTrue(AppDriver.waitFor { "Incorrect username or password." in AppDriver.visibleTexts(login) })
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(LibUtils.hasToken())
    }

    @Test
    fun loginDeepLinkFillsInTheFormAndSignsInOnContinue() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("evvavel://login?username=test@evvavel.com&password=Evvavel2024"))
        // The manifest's intent filters resolve the link to its activity, which is then started by
        // that explicit class.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        val login = AppDriver.start(link.setClassName(app, target.name))
        // No token may appear for three seconds: the link only fills in the form, and signing in
        // waits for continue.
        assertFalse(AppDriver.waitFor(3) { LibUtils.hasToken() })
        assertEquals("test@evvavel.com", login.findViewById<EditText>(R.id.email_field).text.toString())
        login.click(R.id.continue_button)
        assertAssessmentsNext()
    }

    @Test
    fun nextStartSignsInFromTheSavedToken() {
        signIn()
        assertAssessmentsNext()
        // The test expects the saved token to survive this reset. Welcome then goes on to login,
        // and login straight on to assessments without any typing.
        AppDriver.reset()
        welcome()
        val login = AppDriver.follow()
        assertTrue(login is EvvavelLoginActivity)
        assertAssessmentsNext()
    }

    private fun registrationForm(): Activity {
        welcome().click(R.id.create_account_button)
        val code = AppDriver.follow()!!
        code.type(R.id.program_code_field, "EVV 100")
        code.click(R.id.continue_button)
        val form = AppDriver.follow()!!
        assertTrue(form is EvvavelRegistrationActivity)
        // Runs the main looper for one second with no condition, letting the form settle before
        // typing.
        AppDriver.waitFor(1) { false }
        return form
    }

    @Test
    fun createAccountSignsInWithTheNewAccount() {
        val form = registrationForm()
        // This program code's fields leave out the date of birth, so its row is hidden.
        assertEquals(View.GONE, form.findViewById<View>(R.id.dob_layout).visibility)
        form.type(R.id.first_name_field, "Anna")
        form.type(R.id.last_name_field, "Berg")
        form.type(R.id.email_field, "anna.berg@example.com")
        form.type(R.id.password_field, "Fjord2024x")
        form.type(R.id.verify_password_field, "Fjord2024x")
        Thread.sleep(1100)
        form.click(R.id.registration_button)
        // The new account goes to login, which signs in with it and moves on to assessments.
        val login = AppDriver.follow()
        assertTrue(login is EvvavelLoginActivity)
        assertAssessmentsNext()
    }

    @Test
    fun invalidFieldsAreMarkedAndARefusedPasswordToo() {
        val form = registrationForm()
        form.type(R.id.first_name_field, "Ben")
        form.type(R.id.last_name_field, "Ode")
        form.type(R.id.email_field, "ben.ode@")
        // Focus moving from the e-mail field to the password field is what marks the e-mail error
        // checked below.
        form.findViewById<View>(R.id.email_field).requestFocus()
        form.findViewById<View>(R.id.password_field).requestFocus()
        assertEquals("Enter a valid e-mail address.", form.error(R.id.email_layout))
        form.type(R.id.password_field, "password1")
        form.type(R.id.verify_password_field, "password2")
        form.findViewById<View>(R.id.verify_password_field).requestFocus()
        form.findViewById<View>(R.id.email_field).requestFocus()
        assertEquals("The passwords differ.", form.error(R.id.verify_password_layout))
        assertFalse(form.findViewById<Button>(R.id.registration_button).isEnabled)

        form.type(R.id.email_field, "ben.ode@example.com")
        form.type(R.id.verify_password_field, "password1")
        Thread.sleep(1100)
        // With the other fields fixed the request goes out and password1 is refused as common. The
        // reason marks the password field, the button stays disabled until the password changes,
        // and no screen is started.
        form.click(R.id.registration_button)
        assertTrue(AppDriver.waitFor { form.error(R.id.password_layout) == "This password is too common." })
        assertFalse(form.findViewById<Button>(R.id.registration_button).isEnabled)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun unknownProgramCodeIsRefused() {
        welcome().click(R.id.create_account_button)
        val code = AppDriver.follow()!!
        code.type(R.id.program_code_field, "NOSUCHCODE")
        code.click(R.id.continue_button)
        val field = code.findViewById<TextView>(R.id.program_code_field)
        // A refused code shows as the field's text color changing to the given color, with no
        // dialog and no next screen.
        assertTrue(AppDriver.waitFor { field.currentTextColor == Color.parseColor("#CC092F") })
        assertNull(AppDriver.dialog())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun forgotPassword(email: String): Activity {
        val login = AppDriver.start(Intent(app, EvvavelLoginActivity::class.java))
        login.click(R.id.tv_forgot_password)
        val forgot = AppDriver.follow()!!
        forgot.type(R.id.email_forgot_field, email)
        forgot.click(R.id.request_password_button)
        return forgot
    }

    @Test
    fun forgotPasswordSendsTheReset() {
        // The address is typed in mixed case, and the reset is still expected to go out;
        // confirming its dialog returns to welcome.
        val forgot = forgotPassword("Test@Evvavel.com")
        assertTrue(AppDriver.waitFor { "E-mail sent" in AppDriver.visibleTexts(forgot) })
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(EvvavelWelcomeActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun forgotPasswordShowsTheErrorForAnUnknownEmail() {
        val forgot = forgotPassword("nobody@example.com")
        assertTrue(AppDriver.waitFor { "No account has this e-mail address." in AppDriver.visibleTexts(forgot) })
    }

    @Test
    fun settingsOpenTermsAndPrivacy() {
        val list = ConversationDriver.list()
        assertTrue(ConversationDriver.until { "Daily check-in" in AppDriver.visibleTexts(list) })
        list.click(R.id.settings_image)
        val settings = AppDriver.follow()!!
        settings.click(R.id.app_terms)
        val terms = AppDriver.follow()
        assertTrue(terms is TextFileViewerActivity)
        // The user settings' terms text wins over the list's and the bundled file's.
        assertTrue(terms!!.findViewById<TextView>(R.id.content_text_view).text.startsWith("Terms of use, version 2\n"))
        settings.click(R.id.app_privacy)
        // Privacy opens a web page, checked by the next intent's class without starting it.
        assertEquals(WebViewActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun signOutClearsTheTokenAndReturnsToWelcome() {
        signIn()
        assertAssessmentsNext()
        val settings = AppDriver.start(Intent(app, EvvavelSettingsActivity::class.java))
        // Settings shows the signed-in address. Sign-out asks for confirmation, and its positive
        // button clears the token and returns to welcome.
        assertTrue("test@evvavel.com" in AppDriver.visibleTexts(settings))
        settings.click(R.id.sign_out_button)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(AppDriver.waitFor { !LibUtils.hasToken() })
        assertEquals(EvvavelWelcomeActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun expiredTokenIsRefreshedAndAFailedRefreshReachesTheCaller() {
        signIn()
        assertAssessmentsNext()
        val signedIn = LibUtils.readToken()
        // Only the access token is replaced, with the refresh token kept, so the authenticated
        // call has to refresh it. The saved token afterwards differs from both the value expired
        // and the signed-in one.
        LibUtils.saveToken(AccessToken("expired", signedIn.refreshToken, signedIn.environment))
        runBlocking { EvvavelApi.serviceWithAuthenticator.getSettings(LibUtils.readToken().accessTokenBearer) }
        assertTrue(LibUtils.readToken().accessToken.let { it != "expired" && it != signedIn.accessToken })

        // With a refresh token the service does not know, the refresh fails. The call then throws
        // an HttpException that counts as unauthorized, and the saved token is removed.
        LibUtils.saveToken(AccessToken("expired", "unknown", signedIn.environment))
        val refused = runCatching {
            runBlocking { EvvavelApi.serviceWithAuthenticator.getSettings(LibUtils.readToken().accessTokenBearer) }
        }.exceptionOrNull()!!
        assertTrue(refused is HttpException && EvvavelBaseViewModel().isUnauthorizedError(refused))
        assertFalse(LibUtils.hasToken())
    }
}
