package com.evvavel.sdk.api

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarAnimation
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.MarshMallowPermission
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.ThemeExtractor
import com.evvavel.sdk.utils.URLFileCache
import com.evvavel.sdk.utils.VolumeChangeHelper
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
* The API class to be called for launching an assessment
*/
class EvvavelActivity : EvvavelBaseActivity() {
    private val avatarAnim = AvatarAnimation()
    private var disableBackButton: Boolean = false

    private lateinit var marshMallowPermission: MarshMallowPermission

    /**
     * Read once, when the instance is constructed. Every height derived below uses this value.
     */
    private val availableScreenHeight = ScreenUtils.availableScreenHeight
    /**
     * The avatar gets 45% of the available height, truncated to whole pixels. For example, 2000 px
     * gives 900 px.
     */
    private var avatarHeight = (availableScreenHeight * AVATAR_FRACTIONAL_HEIGHT).toInt()
    /**
     * The content gets the remaining 55%. For example, 2000 px gives 1100 px, so avatar and
     * content together fill the available height.
     */
    private val contentHeight = ((availableScreenHeight) * (1 - AVATAR_FRACTIONAL_HEIGHT)).toInt()

    internal lateinit var viewModel: EvvavelViewModel

    private var transitionToPrevious = false

    companion object {
        // Extras for the Intent to start Evvavel Assessment via API call.
        const val ASSESSMENT_PROCEDURE_ID = "com.evvavel.sdk.ASSESSMENT_PROCEDURE_ID"
        const val ASSESSMENT_INDEX = "com.evvavel.sdk.ASSESSMENT_INDEX"
        const val ASSESSMENT_IS_EMPTY_EXTRA = "ASSESSMENT_IS_EMPTY_EXTRA"
        const val ASSESSMENT_REQUEST = 1021
        const val DEFAULT_AUDIO_EXTRA = "com.evvavel.sdk.DEFAULT_AUDIO_EXTRA"
        const val DEFAULT_AUDIO_ASK = "ask"
        const val DEFAULT_AUDIO_ON = "on"
        const val DEFAULT_AUDIO_OFF = "off"
        private val DEFAULT_AUDIO_ARRAY = arrayOf(DEFAULT_AUDIO_ASK, DEFAULT_AUDIO_OFF, DEFAULT_AUDIO_ON)
        private val TAG = EvvavelActivity::class.java.simpleName

        const val AVATAR_ID_EXTRA = "AVATAR_ID_EXTRA"
        const val HOST_APP_EXTRA = "com.evvavel.sdk.HOST_APP_EXTRA"
        const val UPDATE_CONVERSATIONS_LIST_EXTRA = "UPDATE_CONVERSATIONS_LIST_EXTRA"
        const val HOST_APP_EVVAVEL = "HOST_APP_EVVAVEL"
        const val HOST_APP_SDK = "HOST_APP_SDK"
        const val HOST_APP_ASKFIRST = "HOST_APP_ASKFIRST"
        const val DISABLE_BACK_BUTTON = "com.evvavel.sdk.DISABLE_BACK_BUTTON"
        const val DO_NOT_STORE_DATA = "com.evvavel.sdk.ANONYMOUS_MODE"
        const val USER_INFO = "com.evvavel.sdk.USER_INFO"
        const val SESSION_EXPIRED_EXTRA = "SESSION_EXPIRED_EXTRA"

        private const val TOP_POSITION_OF_PREVIOUS_ANSWER = 250
        private const val TOP_LOCATION_ANIMATION_TIME = 300L
        private const val HTML_PREPARATION_TIME = 200L
        private const val MOVE_TEXT_APPEAR_ANIMATION_TIME = 250L
        private const val INPUT_CONTROLS_ANIMATION_TIME = 250L
        private const val VOICE_SELECTION_HIGHLIGHT_TIME = 150L
        private const val ANSWERS_ALPHA_ANIMATION_TIME = 250L
        private const val SCROLL_HINT_ANIMATION_TIME = 250L
        private const val SCROLL_HINT_ALPHA = 0.7f
        private const val ALPHA_ANIMATION_MOVE_TEXT_UP = 0.3f
        private const val AVATAR_FRACTIONAL_HEIGHT = 0.45

        // Request codes for activities
        private const val REQUEST_ENABLE_BT = 1121
        private const val APP_SETTINGS_REQUEST_FOR_BT = 1201
        private const val APP_SETTINGS_REQUEST_FOR_CAM = 1202
        private const val SERVICE_FINDER_ACTIVITY = 1013
        private const val VIDEO_VIEW_ACTIVITY = 1221
        private const val IMAGE_CAPTURE_REQUEST = 1222

        private const val NHS_SELF_CARE_URL = "http://self-care.example/self-care/"

        // monitoring permissions
        private const val FITNESS_ACTIVITY_READ =
            "https://www.googleapis.com/auth/fitness.activity.read"
        private const val FITNESS_BODY_READ =
            "https://www.googleapis.com/auth/fitness.body.read"
        private const val FITNESS_FITNESS_SLEEP_READ =
            "https://www.googleapis.com/auth/fitness.sleep.read"
        private const val FITNESS_HEART_RATE_READ =
            "https://www.googleapis.com/auth/fitness.heart_rate.read"
        private const val FITNESS_BLOOD_PRESSURE_READ =
            "https://www.googleapis.com/auth/fitness.blood_pressure.read"
        private const val FITNESS_BLOOD_GLUCOSE_READ =
            "https://www.googleapis.com/auth/fitness.blood_glucose.read"
        private const val FITNESS_OXYGEN_SATURATION_READ =
            "https://www.googleapis.com/auth/fitness.oxygen_saturation.read"
        private const val FITNESS_BODY_TEMPERATURE_READ =
            "https://www.googleapis.com/auth/fitness.body_temperature.read"

        // Delay before loading file into webView
        private const val DOS_LOCATOR_DELAY = 500L

        init {
            // Runs once, when the class is first initialized and before any instance exists. If
            // the native library is missing, this throws UnsatisfiedLinkError and the activity
            // cannot be created.
            System.loadLibrary("nativestatemachine")
        }
    }

    private var assessmentIndex = 0
    private var googleSignInClient: GoogleSignInClient? = null

    // The procedure ID to start. If not supplied, the ID of the procedure at the
    // given assessment index will be selected.
    private var procedureId: String = ""
    private var defaultAudioExtra = ""
    private var hostApp = ""
    private var isMuteMode = true
    private var isAvatarAnimating = false
    private var isAssessmentStarted = AtomicBoolean(false)
    private var isAssessmentPaused = AtomicBoolean(false)
    private var readyToLoadAssessment = AtomicBoolean(false)
    private var stateImageUrl: String = ""
    private var avatarId: Int = -1
    private val isAvatarLoaded = AtomicBoolean(false)
    private var loadingProgressFlag = AtomicBoolean(false)
    private var speechRecognizer = SpeechRecognizer()
    private var phrases = ArrayList<String>()
    private var stateImageLoaded = false

    private var evvavelDataExecutor: EvvavelDataExecutor? = null

    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    private var currentPhotoPath: String? = null

    private var scrollViewWasAtTheBottom = false

    private var lastAvatarSpeechText = ""
    private var isAvatarPaused: Boolean = false
    private var avatarIsChanging = false
    private var userInfo: String? = null
    private var selectedPosition = -1
    private var selectIndicesStr = ""
    private var itemInPressedStateByVoice = false
    private var doNotStoreData = false

    //data for avatar speech text
    private var currentTTSPath:String = ""
    private var audioFilename:String = ""
    private var phoneNumber:String? = null
    /**
     * Posted callbacks run on the main thread, so they may touch views.
     */
    private val avatarSpeechDownloadTimer = Handler(Looper.getMainLooper())
    private var evvavelDeviceManager: IDeviceManager? = null
    // cache class for avatar speech files
    private var urlFileCache: URLFileCache? = null

    /**
     * Registered as a field initializer because AndroidX only accepts result registrations before
     * the activity reaches STARTED. Registering later throws IllegalStateException.
     */
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        onGoogleSignInComplete(task)
    }

    // detect volume changes for this app
    private lateinit var volumeChangeHelper: VolumeChangeHelper

    // timer for text in webview avatar
    private val muteModeDisplayTextTimer = Handler(Looper.getMainLooper())

    private lateinit var binding: ActivityEvvavelBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEvvavelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(EvvavelViewModel::class.java)
        setViewModelObservers()

        // Keep the screen from locking
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // disable autofit of edittext on the screen when keyboard is appearing
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Get params
        assessmentIndex = intent.getIntExtra(ASSESSMENT_INDEX, 0)
        procedureId = intent.getStringExtra(ASSESSMENT_PROCEDURE_ID) ?: ""
        defaultAudioExtra = intent.getStringExtra(DEFAULT_AUDIO_EXTRA) ?: ""
        // Without the extra, the host app defaults to the SDK.
        hostApp = intent.getStringExtra(HOST_APP_EXTRA) ?: HOST_APP_SDK
        // -1 means no avatar was specified in the intent.
        avatarId = intent.getIntExtra(AVATAR_ID_EXTRA, -1)
        doNotStoreData = intent.getBooleanExtra(DO_NOT_STORE_DATA, false)
        userInfo = intent.getStringExtra(USER_INFO)
        disableBackButton = intent.getBooleanExtra(DISABLE_BACK_BUTTON, false)

        volumeChangeHelper = VolumeChangeHelper(this)
        // Mutes only when the volume drops to 0 and the avatar is not already muted. Raising the
        // volume again does not unmute.
        volumeChangeHelper.registerVolumeChangeListener { volumeLevel ->
            if (volumeLevel == 0 &&
                !isMuteMode) {
                muteAvatar()
            }
        }

        marshMallowPermission = MarshMallowPermission(this)

        KeyboardUtils.hideKeyboard(this)
        setupDatePicker()
        // hide labels around input elements
        pulsatorOff()

        binding.mainScrollView.setOnScrollChangeListener {
            _: NestedScrollView, _: Int, y: Int, _: Int, _: Int ->
            run {
                // This is the scroll offset at which the bottom of answersView lines up with the
                // bottom of the scroll view. For example, y=800, height 1200 and viewport 1400
                // give 600; below 600 some answers are still hidden under the fold.
                val threshold = binding.answersView.y +
                        binding.answersView.measuredHeight - binding.mainScrollView.measuredHeight

                // The scroll hint appears only while input is expected. It fades in while answers
                // remain below the fold and fades out once the bottom is reached.
                if (!viewModel.isUserInputRequired()) {
                    binding.scrollIndicator.visibility = View.INVISIBLE
                } else {
                    binding.scrollIndicator.visibility = View.VISIBLE
                    if (y.toFloat() < threshold) {
                        binding.scrollIndicator.animate()
                            .alpha(1f)
                            .setDuration(SCROLL_HINT_ANIMATION_TIME)
                    } else {
                        binding.scrollIndicator.animate()
                            .alpha(0f)
                            .setDuration(SCROLL_HINT_ANIMATION_TIME)
                    }
                }

                // Tracked whether or not input is required. The alternative list stays dimmed to
                // 0.7 alpha until the bottom is reached.
                if (y.toFloat() < threshold) {
                    scrollViewWasAtTheBottom = false
                    binding.alternativeRecyclerView.alpha = SCROLL_HINT_ALPHA
                } else {
                    scrollViewWasAtTheBottom = true
                    binding.alternativeRecyclerView.alpha = 1f
                }
            }
        }

        binding.alternativeRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateScrollHintVisibility()
            }
        })
        // main container is at least as tall as the available screen
        binding.mainScrollableContainer.setMinHeight(availableScreenHeight)

        binding.avatarSpeakText.setHtmlText("")

        binding.previousAnswerContainer.visibility = View.INVISIBLE
        binding.previousAnswerContainer.setOnClickListener(View.OnClickListener {
            onPreviousAnswerClick(it)
        })
        binding.roundedCornersImage.root.setOnClickListener(View.OnClickListener {
            onRoundedCornersClick(it)
        })
        binding.scrollIndicator.setOnClickListener(View.OnClickListener {
            onScrollIndicatorClick(it)
        })
        binding.inputTextField.setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener onInputEditorAction(v, actionId, event)
        }

        binding.inputVoicePanel.setOnSubmitListener {
            // The text is read before the field is cleared. Swapping these two lines would send an
            // empty string.
            sendTextToBackend(binding.inputTextField.text.toString())
            binding.inputTextField.setText("")
        }
        binding.inputVoicePanel.setOnSwitchedToKeyboardListener {
        }

        binding.inputVoicePanel.setOnSwitchedToMicrophoneListener {
            // if we have permission to use microphone, start recognision procedure
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                startRecognition()
            }
        }

        binding.multiselectContinueButtonContainer.submitButton.text = Localization.getString("CONTINUE")
        binding.multiselectContinueButtonContainer.submitButton.setOnClickListener {
            onSubmitButtonClick(it)
        }
        // tuch on avatar does:
        // 1. start listening (if ASR is allowed);
        // change avatar state
        binding.avatarView.setOnTouchListener { v, event ->
            return@setOnTouchListener onAvatarTouch(v, event)
        }

        // Set avatar container height
        binding.avatarViewContainer.layoutParams.height = avatarHeight

        // top menu
        binding.conversationMenu.setBackButtonVisibility(!disableBackButton)
        binding.conversationMenu.versionText = "Acme Android 3.14"
        binding.conversationMenu.onBackListener { // onBackListener in ActionBar (conversationMenu)
            // While paused, back only removes the overlay and stays on the current state.
            // Otherwise speech is stopped before moving back, so it does not carry over into the
            // previous state.
            if (isAvatarPaused) {
                // remove overlay if user pressed back on
                hidePauseOverlay { }
            } else {
                stopAvatarSpeech()
                goPreviousState()
            }
        }

        binding.conversationMenu.onExitListener { // onExitListener in ActionBar (conversationMenu)
            onExitButtonClick()
        }

        binding.conversationMenu.onMuteListener { // onMuteListener in ActionBar (conversationMenu)
            muteAvatar()
        }

        binding.conversationMenu.onUnmuteListener { // onUnmuteListener in ActionBar (conversationMenu)
            unmuteAvatar()
        }

        binding.conversationPauseOverlay.setOnClickListener(View.OnClickListener {
            onPauseOverlayClick(it)
        })

        // overlay
        binding.conversationPauseOverlayButtonContainer.layoutParams.height = avatarHeight

        binding.deviceWaitingLayout.cancelButton.setOnClickListener(View.OnClickListener {
            onDeviceWaitingCancel(it)
        })

        // make sure we are online
        if (!LibUtils.isInternetOnline()) {
            showSingleButtonDialog(
                title = Localization.getString("CONNECTION_ERROR"),
                message = Localization.getString("ERROR_NO_NETWORK_MESSAGE"),
                buttonText = Localization.getString("OK"),
                dismiss = {
                    finish()
                }
            )
        } else if (TextUtils.isEmpty(ConversationsAndSettings.conversationsJSON)) {
            val intent = Intent()
            intent.putExtra(ASSESSMENT_IS_EMPTY_EXTRA, true)
            setResult(RESULT_OK, intent)
            finishActivityAnimated()
        } else {
            // One session ID is shared by LibUtils, the state machine and the data executor, so
            // all three must be set from the same value before the executor is built.
            val sessionId = UUID.randomUUID().toString()
            LibUtils.conversationSessionID = sessionId
            EvvavelStateMachine.getInstance().sessionID = sessionId
            EvvavelStateMachine.getInstance().anonymousMode = doNotStoreData
            evvavelDataExecutor = EvvavelDataExecutor(sessionId, this)
            // With no procedure ID in the intent, the procedure at ASSESSMENT_INDEX is used, which
            // defaults to the first one (index 0).
            if (procedureId.isEmpty()) {
                procedureId = EvvavelStateMachine.getInstance().getProcedureIdAtIndex(assessmentIndex)
            }

            //all params of oddcast api call: url and suffix of url
            val url =
                EvvavelStateMachine.getInstance().oddcastEndpointParams["__oddcast_endpoint_url"] as String?
            val suffix =
                EvvavelStateMachine.getInstance().oddcastEndpointParams["__oddcast_suffix"] as String?

            //parameters for cache: if app loads URL file, it keeps file in own storage
            val oddcastAPIUrl = if (url.isNullOrEmpty()) {
                "https://apis.example/cdn/getAvatarAudio?mode=gen.php&orgID=1&cache_flag=3&"
            } else {
                // A missing suffix adds nothing, so a non-empty URL with no suffix is used as is.
                url + (suffix ?: "")
            }
            urlFileCache = URLFileCache(oddcastAPIUrl, LibUtils.applicationContext, null)
            evvavelDeviceManager = LibUtils.deviceManager
            evvavelDeviceManager?.initialize(EvvavelStateMachine.getInstance(), this)
            binding.pluggableWidgetControl.preload()
            // The speech recognizer is set up only when recording is permitted. The audio mode
            // check runs in both cases, after the permission result.
            checkRecordAudioPermission { recordPermissionGranted ->
                if (recordPermissionGranted) {
                    setupSpeechRecognizer()
                }
                checkAudioMode { }
            }
        }
        // Runs on all three paths above, including the ones that finish the activity.
        applyThemeColors()
    }

    /**
     * The transition override is applied right after finish so this activity's exit slides out to
     * the top. An enter animation of 0 means the activity underneath is not animated.
     */
    override fun finishActivityAnimated() {
        finish()
        overridePendingTransition(0, R.anim.slide_out_top)
    }

    private fun applyThemeColors() {
        ScreenUtils.setStatusBarColor(this, R.attr.conversationMenuBackgroundColor)
        binding.inputTextField.applyCustomAppearance(this)
        binding.conversationMenu.backgroundTintList = ThemeExtractor.getAttributeStateList(
            context = this,
            attr = R.attr.conversationMenuBackgroundTintStateList
        )
    }
}
