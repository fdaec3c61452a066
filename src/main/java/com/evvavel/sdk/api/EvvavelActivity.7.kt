package com.evvavel.sdk.api

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse
import com.google.api.client.googleapis.util.Utils
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.URLFileCache
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EvvavelActivity : EvvavelBaseActivity() {
    private var transitionToPrevious = false

    lateinit var binding: ActivityEvvavelBinding
    lateinit var viewModel: EvvavelViewModel

    var procedureId = ""
    var isMuteMode = true
    var isAssessmentStarted = AtomicBoolean(false)

    private var isAssessmentPaused = AtomicBoolean(false)
    private var readyToLoadAssessment = AtomicBoolean(false)

    private var avatarId: Int = -1
    private var avatarIsChanging = false

    private val isAvatarLoaded = AtomicBoolean(false)

    private var loadingProgressFlag = AtomicBoolean(false)

    private var disableBackButton = false

    private var urlFileCache: URLFileCache? = null

    // Google sign in values
    private lateinit var googleSignInClient: GoogleSignInClient

    // Google sign in functions
    private fun getGoogleFitServerClientId(): String {
        return getString(R.string.google_fit_server_client_id)
    }

    private fun getGoogleFitServerClientSecret(): String {
        return getString(R.string.google_fit_server_client_secret)
    }

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. Every outcome, including a cancelled picker, is passed on to
     * onGoogleSignInComplete.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task: Task<GoogleSignInAccount> =
            GoogleSignIn.getSignedInAccountFromIntent(result.data)
        onGoogleSignInComplete(task)
    }

    private fun signInGoogleAccount() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(
                Scope("https://www.googleapis.com/auth/fitness.activity.read"),
                Scope("https://www.googleapis.com/auth/fitness.heart_rate.read"),
                Scope("https://www.googleapis.com/auth/fitness.blood_pressure.read"),
                Scope("https://www.googleapis.com/auth/fitness.body_temperature.read"),
                Scope("https://www.googleapis.com/auth/fitness.blood_glucose.read"),
                Scope("https://www.googleapis.com/auth/fitness.body.read"),
                Scope("https://www.googleapis.com/auth/fitness.oxygen_saturation.read"),
                Scope("https://www.googleapis.com/auth/fitness.sleep.read")
            )
            .requestServerAuthCode(getGoogleFitServerClientId())
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Signing out first clears any cached account, so the account picker appears again. The
        // launch waits for sign-out to finish and goes ahead whether or not sign-out succeeded,
        // because the listener ignores the result.
        googleSignInClient.signOut().addOnCompleteListener { _ ->
            val signInIntent: Intent = googleSignInClient.signInIntent
            signInLauncher.launch(signInIntent)
        }
    }

    /**
     * A missing or empty server auth code and any exception from getResult are all reported as
     * failure, so the state machine gets a status either way.
     */
    private fun onGoogleSignInComplete(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            val serverAuthCode = account.serverAuthCode ?: ""
            if (serverAuthCode.isNotEmpty()) {
                getGoogleAccessToken(serverAuthCode)
            } else {
                sendGoogleAuthTokenFailedResult()
            }
        } catch (e: Exception) {
            sendGoogleAuthTokenFailedResult()
        }
    }

    private fun getGoogleAccessToken(serverAuthCode: String) {
        // The token exchange is a network call, so it runs on IO and the result is handed back on
        // Main. Because it runs in lifecycleScope, destroying the activity cancels it and then no
        // status is sent at all.
        lifecycleScope.launch(Dispatchers.IO) {
            val httpTransport = Utils.getDefaultTransport()
            val jsonFactory = Utils.getDefaultJsonFactory()

            var tokenResponse: GoogleTokenResponse? = null
            try {
                // Any exchange error is swallowed here and leaves tokenResponse null, which is
                // reported below as failure.
                tokenResponse = GoogleAuthorizationCodeTokenRequest(
                    httpTransport,
                    jsonFactory,
                    getGoogleFitServerClientId(),
                    getGoogleFitServerClientSecret(),
                    serverAuthCode,
                    "",
                ).execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                val accessToken = tokenResponse?.accessToken
                if (accessToken != null) {
                    sendGoogleAuthTokenSuccessResult(accessToken)
                } else {
                    sendGoogleAuthTokenFailedResult()
                }
            }
        }
    }

    fun sendGoogleAuthTokenSuccessResult(accessToken: String) {
        // The status and the token go out together in one call, so the state machine never sees
        // success without a value.
        EvvavelStateMachine.getInstance().receivedResult(
            "__auth_token_status" to "success",
            "__auth_token_value" to accessToken
        )
    }

    fun sendGoogleAuthTokenFailedResult() {
        EvvavelStateMachine.getInstance().receivedResult("__auth_token_status", "failure")
    }

    // Avatar functions
    private fun setupAvatar() {
        binding.avatarView.onAvatarError {
            // Once loaded, an error clears the file cache and stops the speech download timer
            // before the failure dialog is shown.
            if (!isAvatarLoaded.get()) // Ignore any error until the Avatar is loaded.
                return@onAvatarError

            urlFileCache!!.deleteCache()
            stopAvatarSpeechDownloadTimer()
            showAvatarFailedDialog()
        }

        binding.avatarView.onPageLoaded {
            // The avatar is chosen in this order: an explicit avatarId, then the state machine's
            // avatarCode, then the default. Zero or negative values count as unset.
            val avatarUrl = when {
                avatarId > 0 -> AvatarSettings.getUrlById(avatarId)
                EvvavelStateMachine.getInstance().avatarCode > 0 ->
                    AvatarSettings.getUrlById(EvvavelStateMachine.getInstance().avatarCode)
                else -> AvatarSettings.defaultAvatarUrl
            }

            // For dynamic avatar loading
            binding.avatarView.loadAvatarByUrl(avatarUrl)
        }

        binding.avatarView.onAvatarLoadedError {
            finishActivityAnimated()
        }

        binding.avatarView.onAvatarLoaded {
            isAvatarLoaded.set(true)

            // An avatar change is a pending state machine request. An empty result map signals
            // that it has completed.
            if (avatarIsChanging) {
                avatarIsChanging = false

                // Notify state machine that request result is returned
                EvvavelStateMachine.getInstance().receivedResult(HashMap())
            }

            binding.avatarViewWhiteOverlay.visibility = View.GONE
            binding.conversationMenu.show(isMuteMode, getMuteModeMenuPosition())
            // While paused, the start is deferred and only recorded in readyToLoadAssessment.
            // Otherwise the procedure starts once, and later avatar reloads skip it because
            // isAssessmentStarted is already set.
            if (isAssessmentPaused.get()) {
                readyToLoadAssessment.set(true)
            } else {
                binding.avatarView.setHostVolume(10)
                if (!isAssessmentStarted.get()) {
                    EvvavelStateMachine.getInstance().startWithProcedureID(procedureId)
                    isAssessmentStarted.set(true)
                }
            }

            updateAvatarBlinkingAndMovement() // Start animation.
        }

        binding.avatarView.onSpeechStarted {
            stopAvatarSpeechDownloadTimer()
        }

        binding.avatarView.onSpeechFinished {
            val audioPermission = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            )

            // Voice input resumes only when not muted, the assessment has started and microphone
            // permission is granted.
            if (!isMuteMode && isAssessmentStarted.get() && audioPermission == PackageManager.PERMISSION_GRANTED) {
                if (EvvavelStateMachine.getInstance().shouldWaitForVoiceInput()) {
                    startRecognition()
                } else if (EvvavelStateMachine.getInstance().getIsCurrentStateVoiceInput()) {
                    if (binding.inputVoicePanel.visibility == View.VISIBLE) {
                        binding.inputVoicePanel.updateBaseText()
                        when (binding.inputVoicePanel.inputType) {
                            VoiceTextInputControl.InputType.Microphone -> {
                                startRecognition()
                            }
                            VoiceTextInputControl.InputType.Keyboard -> {
                                // Posting defers showing the keyboard until after the current
                                // callback returns.
                                val handler = Handler(mainLooper)
                                handler.post {
                                    binding.inputVoicePanel.showKeyboard()
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }

            // Speech completion is reported every time, whether or not any input was started
            // above.
            EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "success")
        }

        binding.avatarView.onAvatarPauseRequired {
            pauseAvatarSpeech()

            // Show overlay.
            showPauseOverlay()
        }

        // Load the avatar
        isAvatarLoaded.set(false)
        // The flag is reset before starting, so errors raised during loading are ignored by
        // onAvatarError.
        binding.avatarView.start()
    }

    private fun sendAssessmentInterimReport(calledByAssessment: Boolean) {
        val json = EvvavelStateMachine.getInstance().composeAssessmentResultJson(false)
        viewModel.sendAssessmentInterimReport(json, calledByAssessment)
    }

    // API functions
    fun goPreviousState() {
        // Back is ignored while loading, while it is disabled, or while a previous transition is
        // pending. The flag set below blocks repeated calls until it is cleared.
        if (loadingProgressFlag.get() || disableBackButton || transitionToPrevious) {
            return
        }

        transitionToPrevious = true
        binding.inputTextField.setText("")
        binding.inputVoicePanel.clearText()
        EvvavelStateMachine.getInstance().goPreviousState()
    }

    // Other functions
    @Synchronized
    private fun loadingInProgress(status: Boolean) {
        if (status) {
            binding.progressBar.visibility = View.VISIBLE
            binding.progressBar.startHeartBeatAnimation()
        } else {
            // INVISIBLE rather than GONE keeps the bar's layout space, so surrounding views do not
            // shift.
            binding.progressBar.visibility = View.INVISIBLE
            binding.progressBar.stopAllAnimations()
        }
        // The flag is set after the view change. goPreviousState reads it to block navigation
        // while loading.
        loadingProgressFlag.set(status)
    }

}
