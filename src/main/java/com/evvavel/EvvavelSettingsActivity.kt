package com.evvavel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.evvavel.databinding.ActivityEvvavelSettingsBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.Themes
import com.evvavel.ui.TextFileViewerActivity
import java.util.Calendar

class EvvavelSettingsActivity : EvvavelBaseActivity() {

    /**
     * Assigned in onCreate before applyThemeColors and the click handlers read it. Any access
     * before that throws an uninitialized-property error.
     */
    private lateinit var binding: ActivityEvvavelSettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityEvvavelSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.evvavelToolbar.title = Localization.getString("SETTINGS_TITLE")

        val sharedPreferences = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // Reads the login under the current key first. If that value is null or empty, it falls
        // back to the obsolete key, and if both are empty the label shows an empty string.
        var userName = sharedPreferences.getString(LibUtils.USER_LOGIN, "")
        if (userName.isNullOrEmpty()) {
            userName = sharedPreferences.getString(LibUtils.USER_LOGIN_OBSOLETE, "")
        }
        binding.userAccountName.text = userName

        binding.appVersionTextView.text = BuildConfig.VERSION_NAME
        binding.signOutLabel.text = Localization.getString("SIGN OUT")
        binding.userNameTitle.text = Localization.getString("USER_NAME_TITLE")
        binding.termsBtnLabel.text = Localization.getString("TERMS")
        binding.privacyBtnLabel.text = Localization.getString("PRIVACY_POLICY")
        binding.tvVersionLabel.text = Localization.getString("APPLICATION_VERSION")
        // Joins the localized word, a fixed start year and a hyphen, then the device calendar's
        // current year. The end year is computed each time onCreate runs.
        binding.tvCopyrightLabel.text = Localization.getString("COPYRIGHT") + " 2013-" + Calendar.getInstance().get(Calendar.YEAR)
        binding.appAccount.text = Localization.getString("SETTINGS_ACCOUNT")
        binding.appInfo.text = Localization.getString("SETTINGS_APP_INFORMATION")

        // Runs after the binding is inflated and set, because it styles views reached through it.
        applyThemeColors()
    }

    private fun applyThemeColors() {
        Themes.stylizeTextColor(binding.userAccountName)
        Themes.stylizeTextColor(binding.appVersionTextView)
        Themes.stylizeTextColor(binding.copyrightLabelEvvavel)
    }

    /**
     * Builds a confirmation dialog. No stored data changes unless the positive button is tapped.
     */
    fun onSignOutClick(view: View) {
        val title = Localization.getString("CONFIRM")
        val message = Localization.getString("LOGOUTCONFIRMATIONMESSAGE")
        val okString = Localization.getString("OK")
        val cancelString = Localization.getString("CANCEL")
        val builder = createAlertDialogBuilder(title, message)
        builder.setPositiveButton(okString) { dialog, which ->
            LibUtils.saveUserName("")
            LibUtils.saveToken(AccessToken())
            val intent = Intent(this@EvvavelSettingsActivity, EvvavelWelcomeActivity::class.java)
            // These flags clear the existing task, so Back from the welcome screen cannot return
            // to this signed-out settings screen. The finish call also removes this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivityAnimated(intent)
            finish()
        }
        // Cancel, a tap outside and the back key all just close the dialog with no side effects.
        builder.setNegativeButton(cancelString) { dialog, which -> }

        builder.setCancelable(true)
        builder.setOnCancelListener {}

        val dialog: AlertDialog = builder.show()
        // Styling happens after show because an AlertDialog creates its buttons only once it is
        // shown.
        Themes.stylizeDialogButtons(dialog)
    }


    fun onTerms(view: View) {
        val termsText = ConversationsAndSettings.termsOfService
        val termsTitle = Localization.getString(("TERMS"))
        // An empty terms text falls back to the bundled "terms_evvavel.txt". Callers pass either a
        // file path or text content, with the other one empty.
        if (termsText.isEmpty()) {
            openFileViewerActivity("terms_evvavel.txt", "", termsTitle)
        } else {
            openFileViewerActivity("", termsText, termsTitle)
        }
    }

    fun onPrivacy(view: View) {
        val privacyTitle = Localization.getString("PRIVACY_POLICY")
        // The privacy policy opens a fixed web address in the shared WebViewActivity, under the
        // localized title.
        WebViewActivity.start(this@EvvavelSettingsActivity, "http://www.vendor.example/privacypolicy.html", privacyTitle)
    }


    /**
     * All three extras are always put. The empty string marks whichever source, file path or text
     * content, is unused.
     */
    private fun openFileViewerActivity(filepath: String, textContent: String, title: String) {
        val intent: Intent = Intent(this@EvvavelSettingsActivity, TextFileViewerActivity::class.java).apply {
            putExtra(TextFileViewerActivity.TEXT_FILE_PATH_EXTRA, filepath)
            putExtra(TextFileViewerActivity.TEXT_CONTENT_EXTRA, textContent)
            putExtra(TextFileViewerActivity.TEXT_FILE_VIEWER_TITLE_EXTRA, title)
        }
        startActivityAnimated(intent)
    }
}
