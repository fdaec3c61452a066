/*
 * Shows the signed-in user's assessment menu and lets them join a video visit. onCreate shows a
 * loading animation, subscribes to AssessmentsViewModel LiveData and fetches initial data if the
 * device is online. When that data is ready, the avatar is set up, the menu is built from
 * EvvavelStateMachine and the main page fades in. A video call starts from the button or from a
 * local "videoCallSession" broadcast, then passes a camera and microphone permission check. It
 * then copies LibUtils.videoCallSession into the static OpenTokConfig fields. Tapping an
 * assessment opens EvvavelActivity for a result, which can refresh the list, return to the welcome
 * screen or change the avatar.
 */
package com.evvavel

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.core.app.ActivityCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.anyShouldShowRationale
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.request.PermissionRequest
import com.evvavel.databinding.ActivityEvvavelAssessmentsBinding
import com.evvavel.sdk.api.EvvavelActivity
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.model.signin.AccessToken
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.ui.AssessmentMenuAdapter
import com.evvavel.videovisit.OpenTokConfig
import com.evvavel.videovisit.EvvavelVideoCallActivity
import com.evvavel.viewmodel.AssessmentsViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * This activity is responsible for displaying
 * a list of assessments and also handling the
 * logic for joining a video call.
 *
 */
class EvvavelAssessmentsActivity : EvvavelBaseActivity() {

    /**
     * Assigned in onCreate before any other method touches it; every view access in this class
     * goes through it.
     */
    private lateinit var binding: ActivityEvvavelAssessmentsBinding

    /**
     * Created in onCreate, which runs before onResume, so the fetchVideoCallSession call there
     * always finds it set.
     */
    private lateinit var viewModel: AssessmentsViewModel

    companion object {
        /**
         * Milliseconds taken by the white overlay fade in hideAvatarWhiteOverlay.
         */
        private const val AVATAR_OVERLAY_ANIMATION_DURATION = 250L
    }

    /**
     * Listens for the local "videoCallSession" broadcast; it is registered in onCreate and
     * unregistered in onDestroy, so it only fires while this activity exists.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The intent may be null, which makes this a nullable Boolean; comparing with true
            // treats a null intent and a missing extra (default false) alike as "not ready".
            val sessionReady = intent?.getBooleanExtra("videoCallSessionReady",false)
            if (sessionReady == true) {
                showVideoCallMessage()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEvvavelAssessmentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registered before the view model is created, so a broadcast sent while initial data
        // loads still reaches showVideoCallMessage.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("videoCallSession"))

        //Reset OpenTok values
        OpenTokConfig.TOKEN = ""
        // Both OpenTok values start empty; startVideoCall fills them from the current session just
        // before launching the call screen.
        OpenTokConfig.SESSION_ID = ""

        //Set join visit text
        binding.btnVideoCallText.text = Localization.getString("JOIN_VISIT")

        //Set an onclick method for the video call button
        binding.btnVideoCall.setOnClickListener { checkPermissionsAndStartVideoCall() }

        //Hide the main page to make way for the loading animation
        binding.mainContainer.visibility = View.INVISIBLE

        //Animate the loading circle
        binding.imageCircle.startHeartBeatAnimation()
        binding.includedFooter.poweredBy.text = Localization.getString("POWERED_BY")


        //Close the keyboard
        KeyboardUtils.hideKeyboard(this)

        //Keep the screen from going to sleep
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Observers below are bound to this activity's lifecycle, so LiveData only delivers events
        // while it is at least started.
        viewModel = ViewModelProvider(this)[AssessmentsViewModel::class.java]

        //Subscribe to our viewmodel events
        viewModel.onSessionExpired.observe(this) { openWelcomeActivity() }
        viewModel.onNetworkError.observe(this) { onNetworkError() }
        // Button visibility follows the view model's session state; onResume sets it from LibUtils
        // first, and this observer corrects it once fetchVideoCallSession reports back.
        viewModel.videoCallButtonVisible.observe(this) {
            if (it) showVideoCallButton()
            else hideVideoCallButton()
        }
        viewModel.navigateToWelcome.observe(this) { openWelcomeActivity() }
        viewModel.onInitialDataReady.observe(this) { onInitialDataReady() }
        viewModel.onConversationsListUpdated.observe(this) { updateConversationsList() }
        // The white overlay covers the avatar while the new one loads; the onAvatarLoaded and
        // onAvatarError callbacks set in setupAvatar fade it out again.
        viewModel.onNewAvatarId.observe(this) { avatarId ->
            showAvatarWhiteOverlay()
            binding.avatarView.loadAvatarByUrl(AvatarSettings.getUrlById(avatarId))
        }

        // When offline, fetchInitialData is never called and the loading animation keeps running
        // until the dialog's only button finishes the activity.
        if (!LibUtils.isInternetOnline()) {
            //Show a network error dialog
            showSingleButtonDialog(
                Localization.getString("CONNECTION_ERROR"), Localization.getString(
                    "ERROR_NO_NETWORK_MESSAGE"
                ), Localization.getString("OK")
            ) { finish() }
        } else {
            //Fetch initial data
            viewModel.fetchInitialData()
        }

        //Change theme colors based on the theme file
        applyThemeColors()
    }

    /**
     * This method will change the colors of elements
     * in this activity based on the theme file.
     */
    private fun applyThemeColors() {
        // SRC_ATOP tints only the icon's non-transparent pixels with the theme's primary color.
        binding.settingsImage.setColorFilter(
            Themes.primaryColor, PorterDuff.Mode.SRC_ATOP
        )
        Themes.stylizeVideoCallButton(
            binding.btnVideoCallImage, binding.btnVideoCallText, binding.btnVideoCallLayout
        )
        Themes.stylizeImageViewTint(binding.imageCircle)
        Themes.stylizeAvatarBackground(binding.avatarViewBackgroundImage)
    }

    /**
     * This method shows the user a dialog message asking
     * them whether they would like to join their video call now.
     */
    private fun showVideoCallMessage() {
        val title = Localization.getString("VIDEO_CALL_DIALOG_TITLE")
        val message = Localization.getString("VIDEO_CALL_DIALOG_MESSAGE")
        val yes = Localization.getString("YES")
        val no = Localization.getString("NO")
        val builder = createAlertDialogBuilder(title, message)
        // Accepting runs the same permission path as tapping the video call button.
        builder.setPositiveButton(yes) { dialog: DialogInterface?, which: Int ->
            checkPermissionsAndStartVideoCall()
        }
        // Declining or cancelling reveals the button only if a session still exists, so the user
        // can join later from the main page.
        builder.setNegativeButton(no) { dialog: DialogInterface?, which: Int ->
            if (LibUtils.videoCallSession != null) {
                showVideoCallButton()
            }
        }
        builder.setCancelable(true)
        builder.setOnCancelListener {
            if (LibUtils.videoCallSession != null) {
                showVideoCallButton()
            }
        }
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * Sets the button from the cached session at once, then asks the view model to refresh it; the
     * answer arrives through the videoCallButtonVisible observer.
     */
    override fun onResume() {
        super.onResume()
        if (LibUtils.videoCallSession == null) {
            hideVideoCallButton()
        } else {
            showVideoCallButton()
        }
        viewModel.fetchVideoCallSession()
    }

    /**
     * Checks if the device has permission to access the device camera or microphone.
     * If the permissions has not been granted then the function will send a permission
     * request to the user, otherwise it calls [startVideoCall]
     * to enter the video call.
     */
    private fun checkPermissionsAndStartVideoCall() {
        val camPermission =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val microphonePermission =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        // Both permissions are needed; if either is missing, both are requested together.
        if (camPermission == PackageManager.PERMISSION_GRANTED && microphonePermission == PackageManager.PERMISSION_GRANTED) {
            startVideoCall()
        } else {
            val request = permissionsBuilder(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).build()

            request.addListener(object : PermissionRequest.Listener {
                override fun onPermissionsResult(result: List<PermissionStatus>) {
                    // The listener removes itself after the first result, so it acts only once for
                    // this request.
                    if (result.allGranted()) {
                        startVideoCall()
                    } else if (result.anyPermanentlyDenied() || result.anyShouldShowRationale()) {
                        showVideoCallPermissionsDialog()
                    }
                    request.removeListener(this)
                }
            })

            request.send()
        }
    }

    /**
     * Shows the user a permission dialog
     */
    fun showVideoCallPermissionsDialog() {
        val camPermission =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val microphonePermission =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)

        //Compute the message for the dialog
        var message: String = ""
        // The message names whichever permissions are still missing. If both turn out to be
        // granted, it stays empty and no dialog is shown.
        if (camPermission != PackageManager.PERMISSION_GRANTED && microphonePermission != PackageManager.PERMISSION_GRANTED) {
            message =
                Localization.getString("ANDROID_PERMISSIONS_DIALOG_MESSAGE_CAM_AND_MIC")
        } else if (camPermission != PackageManager.PERMISSION_GRANTED) {
            message = Localization.getString("ANDROID_PERMISSIONS_DIALOG_MESSAGE_CAM")
        } else if (microphonePermission != PackageManager.PERMISSION_GRANTED) {
            message = Localization.getString("ANDROID_PERMISSIONS_DIALOG_MESSAGE_MIC")
        }
        if (message.isNotEmpty()) {

            //Set dialog messages
            val title = Localization.getString("PERMISSIONS")
            val yes = Localization.getString("OPEN_SETTINGS")
            val no = Localization.getString("CANCEL")
            val alert = createAlertDialogBuilder(title, message)
            alert.setPositiveButton(yes) { dialog: DialogInterface?, which: Int ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Builds a "package:" URI for this app, so the settings screen opens on this app's
                // own details page.
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
            }
            // Cancel and back-cancel only dismiss the dialog; no further action is taken.
            alert.setNegativeButton(no) { dialog: DialogInterface?, which: Int -> }
            alert.setCancelable(true)
            alert.setOnCancelListener { }
            val dialog = alert.show()
            Themes.stylizeDialogButtons(dialog)
        }
    }

    /**
     * Starts an android video call activity
     */
    fun startVideoCall() {
        // Read once into a local so the null check holds for the whole block; with no session the
        // method does nothing and the button is left as it was.
        val videoCallSession = LibUtils.videoCallSession
        if (videoCallSession != null) {
            hideVideoCallButton()
            OpenTokConfig.TOKEN = videoCallSession.token
            OpenTokConfig.SESSION_ID = videoCallSession.sessionId
            val intent = Intent(this, EvvavelVideoCallActivity::class.java)
            // SINGLE_TOP reuses the call screen if it is already on top instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivityAnimated(intent)
        }
    }

    private fun showVideoCallButton() {
        binding.btnVideoCall.visibility = View.VISIBLE
    }

    private fun hideVideoCallButton() {
        binding.btnVideoCall.visibility = View.GONE
    }

    /**
     * Does not call super, so this activity is not finished; the home screen is brought forward
     * and the app moves to the background.
     */
    override fun onBackPressed() {
        //Move the app to the background when the back button is pressed
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }


    /**
     * Called only from onInitialDataReady. When the page loads, the avatar for viewModel.avatarId
     * is loaded; both the error and loaded callbacks remove the white overlay, so it does not stay
     * over a failed avatar.
     */
    private fun setupAvatar() {
        binding.avatarView.onPageLoaded {
            val urlById = AvatarSettings.getUrlById(viewModel.avatarId)
            binding.avatarView.loadAvatarByUrl(urlById)
        }

        binding.avatarView.onAvatarError { hideAvatarWhiteOverlay() }

        binding.avatarView.onAvatarLoaded {
            binding.avatarView.makeAvatarStatic()
            hideAvatarWhiteOverlay()
        }

        binding.avatarView.start()
    }

    private fun onNetworkError() {
        val title = Localization.getString("APP_ERR_DIALOG_TITLE")
        val message = Localization.getString("SERVER_ERROR_MSG")
        val yes = Localization.getString("OK")
        val no = Localization.getString("CANCEL")
        val builder = createAlertDialogBuilder(title, message)
        // Retry recreates the activity, which runs onCreate and fetchInitialData again; Cancel and
        // back-cancel both clear the saved credentials and go to the welcome screen.
        builder.setPositiveButton(yes) { dialog: DialogInterface?, which: Int -> recreate() }
        builder.setNegativeButton(no) { dialog: DialogInterface?, which: Int ->
            openWelcomeActivity()
        }
        builder.setCancelable(true)
        builder.setOnCancelListener { openWelcomeActivity() }
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * Runs when the view model signals initial data. The avatar and menu are built first, then the
     * page and loading circle cross-fade over the same 500 ms.
     */
    private fun onInitialDataReady() {
        setupAvatar()
        updateConversationsList()
        // Make main page visible so that it can be shown alongside the loading animation
        binding.mainContainer.visibility = View.VISIBLE
        // The container is made visible at zero alpha, so the fade below starts from fully
        // transparent rather than flashing in.
        binding.mainContainer.alpha = 0f
        // Show main page
        binding.mainContainer.animate().alpha(1f).setDuration(500)
            .setInterpolator(AccelerateInterpolator()).start()
        //Stop the loading circle animation
        binding.imageCircle.stopAllAnimations()
        //Fade out the loading circle
        binding.imageCircle.animate().alpha(0f).setDuration(
                500
            ).setInterpolator(DecelerateInterpolator()).withEndAction { binding.imageCircle.visibility = View.INVISIBLE }.start()

        //Load the host app logo
        val healthCareProviderLogoURL: String =
            EvvavelStateMachine.getInstance().getLogoURL()
        // An empty logo URL and a failed download both end with the bundled evvavel_logo.
        if (healthCareProviderLogoURL.isNotEmpty()) {
            // fit() scales the image to the logo view's measured size, and centerInside keeps the
            // whole logo visible within it.
            Picasso.get().load(healthCareProviderLogoURL).fit().centerInside()
                .into(binding.healthCareProviderLogo, object : Callback {
                    override fun onSuccess() {}
                    override fun onError(e: Exception) {
                        binding.healthCareProviderLogo.setImageResource(R.drawable.evvavel_logo)
                    }
                })
        } else {
            binding.healthCareProviderLogo.setImageResource(R.drawable.evvavel_logo)
        }
    }

    private fun updateConversationsList() {
        // Icons and names are parallel lists indexed together. The loop runs over the icon
        // indices, so names must have at least as many entries; for example, 3 icons and 3 names
        // give items 0 to 2.
        val assessmentIcons = EvvavelStateMachine.getInstance().getAssessmentIcons()
        val assessmentNames = EvvavelStateMachine.getInstance().getAssessmentNames()
        val items: MutableList<AssessmentMenuAdapter.AssessmentMenuItem> = ArrayList()
        for (i in assessmentIcons.indices) {
            items.add(
                AssessmentMenuAdapter.AssessmentMenuItem(
                    assessmentIcons[i], assessmentNames[i]
                )
            )
        }

        // Conversations list will start below the half screen guideline
        val startYTranslation = binding.guidelineHalfScreen.bottom
        // A fresh adapter and layout manager are installed on every call, so the menu is rebuilt
        // from current state machine data; each item's position becomes the ASSESSMENT_INDEX extra
        // when it is tapped.
        binding.assessmentMenuRecyclerView.adapter = AssessmentMenuAdapter(
            items,
            startYTranslation,
            AssessmentMenuAdapter.AssessmentMenuListener { position: Int -> onAssessmentMenuClick(position) })
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        binding.assessmentMenuRecyclerView.layoutManager = layoutManager
        binding.assessmentMenuRecyclerView.adapter!!.notifyDataSetChanged()
    }

    private fun hideAvatarWhiteOverlay() {
        // Fades to transparent over 250 ms, then sets GONE; showAvatarWhiteOverlay must reset
        // alpha because this leaves it at 0.
        binding.avatarViewWhiteOverlay.animate()
            .alpha(0.0f)
            .setDuration(AVATAR_OVERLAY_ANIMATION_DURATION)
            .withLayer()
            .withEndAction {
                binding.avatarViewWhiteOverlay.visibility = View.GONE
            }
            .start()
    }

    private fun showAvatarWhiteOverlay() {
        // Without restoring alpha, the overlay would become VISIBLE yet stay fully transparent
        // after a previous fade.
        binding.avatarViewWhiteOverlay.alpha = 1.0f
        binding.avatarViewWhiteOverlay.visibility = View.VISIBLE
    }

    /**
     * Called when a user selects an assessment
     * to take. This should launch an activity
     * that modally hosts the sdk
     *
     * @param position     The position of the assessment in the list
     */
    private fun onAssessmentMenuClick(position: Int) {
        // Passes the tapped position and current avatar id to the assessment screen, and marks
        // this app as the host.
        val intent = Intent(this, EvvavelActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra(EvvavelActivity.ASSESSMENT_INDEX, position)
        intent.putExtra(EvvavelActivity.AVATAR_ID_EXTRA, viewModel.avatarId)
        intent.putExtra(
            EvvavelActivity.HOST_APP_EXTRA, EvvavelActivity.HOST_APP_EVVAVEL
        )
        // The request code must match the check in onActivityResult, or results from the
        // assessment screen are ignored.
        startActivityAnimatedForResult(intent, EvvavelActivity.ASSESSMENT_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list refresh is checked separately. Expired session and empty assessment are then
        // checked in order and take priority over an avatar change: a result with SESSION_EXPIRED
        // true and an AVATAR_ID only opens the welcome screen.
        if (EvvavelActivity.ASSESSMENT_REQUEST == requestCode) {
            if (data != null && data.hasExtra(EvvavelActivity.UPDATE_CONVERSATIONS_LIST_EXTRA) && data.getBooleanExtra(
                    EvvavelActivity.UPDATE_CONVERSATIONS_LIST_EXTRA, false
                )
            ) {
                viewModel.updateConversationsList()
            }
            if (data != null && data.hasExtra(EvvavelActivity.SESSION_EXPIRED_EXTRA) && data.getBooleanExtra(
                    EvvavelActivity.SESSION_EXPIRED_EXTRA, false
                )
            ) {
                openWelcomeActivity()
            } else if (data != null && data.hasExtra(EvvavelActivity.ASSESSMENT_IS_EMPTY_EXTRA) && data.getBooleanExtra(
                    EvvavelActivity.ASSESSMENT_IS_EMPTY_EXTRA, false
                )
            ) {
                openWelcomeActivity()
            } else if (data != null && data.hasExtra(EvvavelActivity.AVATAR_ID_EXTRA)) {
                // hasExtra guarantees the key exists, so -1 is returned only if the stored value
                // is not an Int.
                val newAvatarId = data.getIntExtra(EvvavelActivity.AVATAR_ID_EXTRA, -1)
                viewModel.newAvatarIdReceived(newAvatarId)
            }
        }
    }

    /**
     * This will start the EvvavelWelcome activity.
     */
    private fun openWelcomeActivity() {
        // Clear data before closing
        LibUtils.saveUserName("")
        // Saved credentials are blanked with an empty user name and an empty AccessToken before
        // leaving. The flags then clear the task so the welcome screen starts fresh, and finish
        // ends this activity.
        LibUtils.saveToken(AccessToken())
        // Move to welcome screen
        val intent = Intent(this, EvvavelWelcomeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Matches the registration in onCreate; leaving it registered would keep delivering broadcasts
     * to a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Unregister the video call session receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    /**
     * This moves the user to the settings screen.
     *
     * @param view     The current view instance
     */
    fun onSettingClick(view: View) {
        // SINGLE_TOP avoids stacking a second settings screen if one is already on top.
        val intent = Intent(this, EvvavelSettingsActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivityAnimated(intent)
    }
}
