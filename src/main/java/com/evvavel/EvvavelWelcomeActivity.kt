/*
 * Shows the welcome screen with create-account and sign-in buttons, hiding it behind a pulsing
 * circle while WelcomeViewModel checks for updates. The check result decides the next step. An
 * upgrade shows a blocking dialog, otherwise the view model tries to sign in with the stored
 * token, and its onAutoLogin event opens the login screen. progressBarVisible and the two
 * indicator methods swap visibility between mainContainer and imageCircle, so only one of them is
 * visible at a time.
 */
package com.evvavel

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.evvavel.databinding.ActivityEvvavelWelcomeBinding
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.viewmodel.WelcomeViewModel

class EvvavelWelcomeActivity : EvvavelBaseActivity() {

    private lateinit var binding: ActivityEvvavelWelcomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEvvavelWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.isHomeEnabled = false
        binding.evvavelToolbar.setLogo(R.drawable.evvavel_logo)

        binding.header.text = Localization.getString("EVVAVEL_WELCOME")
        binding.headerDetails.text = Localization.getString("EVVAVEL_WELCOME_DESCRIPTION")
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")

        binding.createAccountButton.text = Localization.getString("CREATE_ACCOUNT")
        binding.loginExistingButton.text = Localization.getString("SIGN_IN")


        val welcomeViewModel = ViewModelProvider(this)[WelcomeViewModel::class.java]
        // Opens the login screen, then restores the content only after 1000 ms, posted on
        // mainContainer, so the welcome content stays hidden while the login screen starts.
        welcomeViewModel.onAutoLogin.observe(this) {
            val intent = Intent(this@EvvavelWelcomeActivity, EvvavelLoginActivity::class.java)
            startActivityNoAnimation(intent)
            binding.mainContainer.postDelayed({ hideProgressCircleIndicator() }, 1000)

        }

        welcomeViewModel.progressBarVisible.observe(this) {
            if (it) {
                showProgressCircleIndicator()
            } else {
                hideProgressCircleIndicator()
            }
        }

        // The upgrade result gates auto-login: tryToLoginWithStoredToken runs only when no upgrade
        // is needed.
        welcomeViewModel.onShouldUpgrade.observe(this) {
            if (it) {
                showUpgradePopup()
            } else {
                welcomeViewModel.tryToLoginWithStoredToken()
            }
        }
        // Starts the update check, which drives onShouldUpgrade and, through it, the rest of the
        // startup flow.
        welcomeViewModel.checkUpdates()

        applyThemeColors()

        // LiveData observers get values only once the activity is started, so this runs before any
        // of them can hide the overlay.
        showProgressCircleIndicator()

    }


    private fun applyThemeColors() {
        Themes.stylizeLoginButtonFilled(binding.createAccountButton)
        Themes.stylizeLoginButtonOutline(binding.loginExistingButton)
        Themes.stylizeImageViewTint(binding.imageCircle)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns from the login or registration screens, so
        // registration data is cleared each time this screen becomes visible.
        removeRegistrationDataFromLocalStorage()
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays in the
     * task.
     */
    override fun onBackPressed() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun onSignInClick(view: View) {
        startActivityAnimated(Intent(this, EvvavelLoginActivity::class.java))
    }

    fun onCreateAccountClick(view: View) {
        startActivityAnimated(Intent(this, EvvavelProgramCodeActivity::class.java))
    }

    private fun showUpgradePopup() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(Localization.getString("SHOULD_UPGRADE_TITLE"))
        builder.setMessage(Localization.getString("SHOULD_UPGRADE_MESSAGE"))
        // The null listener is replaced after show through getButton. A listener set that way
        // keeps the dialog from closing on click, and setCancelable(false) blocks Back and outside
        // taps, so the dialog stays up.
        builder.setPositiveButton(Localization.getString("SHOULD_UPGRADE_BUTTON"), null)
        builder.setCancelable(false)
        val alertDialog = builder.create()
        alertDialog.show()

        val button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        button.setOnClickListener {
            try {
                // Tries the store app's market scheme first. If no activity can handle it, it
                // opens the store's web page for the same package.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
        Themes.stylizeDialogButtons(alertDialog)
    }

    /**
     * INVISIBLE hides the content but keeps its layout space, so the screen does not shift when it
     * comes back.
     */
    private fun showProgressCircleIndicator() {
        binding.mainContainer.visibility = View.INVISIBLE
        binding.imageCircle.visibility = View.VISIBLE
        binding.imageCircle.startHeartBeatAnimation()
    }

    private fun hideProgressCircleIndicator() {
        binding.mainContainer.visibility = View.VISIBLE
        binding.imageCircle.visibility = View.INVISIBLE
        binding.imageCircle.stopAllAnimations()
    }
}
