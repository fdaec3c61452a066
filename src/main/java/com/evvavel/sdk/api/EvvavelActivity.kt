/*
 * Runs one assessment conversation: it reads the launch extras, checks connectivity and
 * conversation data, opens a session on the shared EvvavelStateMachine singleton, then loads the
 * avatar and starts the procedure once the avatar reports that it has loaded. The state machine
 * drives the screen through the ActionExecutor object installed in setupStateMachine. Each
 * callback shows a control (buttons, spinners, text or voice input, a date picker, an image or a
 * device wait panel), and the user's answer goes back through receivedResult under keys such as
 * __avatar_spoken_status or __selected_option_index. Mute mode switches between spoken text,
 * fetched through URLFileCache, and a shrunken avatar whose prompts advance on a reading timer in
 * skip-type states. onStart starts or restarts the current state and onStop silences the avatar.
 * Every finish path except the early ones in onCreate asks the view model for an outcome, and
 * onSymptomCheckerOutcomeResult sets the result and closes the screen.
 */
package com.evvavel.sdk.api

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fondesa.kpermissions.PermissionStatus
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.anyDenied
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.anyShouldShowRationale
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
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
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.getDpToPx
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.extensions.startHeartBeatAnimation
import com.evvavel.sdk.extensions.stopAllAnimations
import com.evvavel.sdk.extensions.stripHtmlTags
import com.evvavel.sdk.logic.ActionExecutor
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.logic.StateMachineErrorType
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.PdfViewActivity
import com.evvavel.sdk.ui.EvvavelAvatarView
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.MultiselectItem
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.AvatarAnimation
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.ExtendedDataHolder
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.MarshMallowPermission
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.ThemeExtractor
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.URLFileCache
import com.evvavel.sdk.utils.VolumeChangeHelper
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
* The API class to be called for launching an assessment
*/
class EvvavelActivity : EvvavelBaseActivity() {
    /**
     * Runs the zoom-in and zoom-out animations for the avatar container; its animFadeOut animation
     * is also reused on the avatar mask after zooming in.
     */
    private val avatarAnim = AvatarAnimation()
    /**
     * Comes from the DISABLE_BACK_BUTTON extra. It hides the menu back button and makes
     * goPreviousState return at once, but the hardware back key still opens the exit dialog
     * through onBackPressed.
     */
    private var disableBackButton: Boolean = false

    private lateinit var marshMallowPermission: MarshMallowPermission

    /**
     * Read once per instance, so later changes in window size are not picked up. With 2000 px
     * available, avatarHeight is 900 and contentHeight is 1100.
     */
    private val availableScreenHeight = ScreenUtils.availableScreenHeight
    private var avatarHeight = (availableScreenHeight * AVATAR_FRACTIONAL_HEIGHT).toInt()
    /**
     * contentHeight is the starting y from which animateInputControls slides new controls up into
     * place.
     */
    private val contentHeight = ((availableScreenHeight) * (1 - AVATAR_FRACTIONAL_HEIGHT)).toInt()

    /**
     * Created in onCreate before any observer is registered, so LiveData events are never
     * delivered before the fields they touch exist.
     */
    internal lateinit var viewModel: EvvavelViewModel

    /**
     * Set by goPreviousState and cleared by the next addDisplayText, which then runs
     * returnToPreviousState. While it is true, a second back request is ignored.
     */
    private var transitionToPrevious = false

    companion object {
        // Extras for the Intent to start Evvavel Assessment via API call.
        const val ASSESSMENT_PROCEDURE_ID = "com.evvavel.sdk.ASSESSMENT_PROCEDURE_ID"
        const val ASSESSMENT_INDEX = "com.evvavel.sdk.ASSESSMENT_INDEX"
        const val ASSESSMENT_IS_EMPTY_EXTRA = "ASSESSMENT_IS_EMPTY_EXTRA"
        const val ASSESSMENT_REQUEST = 1021
        /**
         * One of DEFAULT_AUDIO_ASK, DEFAULT_AUDIO_ON or DEFAULT_AUDIO_OFF. checkAudioMode ignores
         * any other value.
         */
        const val DEFAULT_AUDIO_EXTRA = "com.evvavel.sdk.DEFAULT_AUDIO_EXTRA"
        const val DEFAULT_AUDIO_ASK = "ask"
        const val DEFAULT_AUDIO_ON = "on"
        const val DEFAULT_AUDIO_OFF = "off"
        /**
         * checkAudioMode honours the audio extra only when it matches one of these three strings
         * exactly; "ON" in upper case, for example, falls through to the host-app rules.
         */
        private val DEFAULT_AUDIO_ARRAY = arrayOf(DEFAULT_AUDIO_ASK, DEFAULT_AUDIO_OFF, DEFAULT_AUDIO_ON)
        private val TAG = EvvavelActivity::class.java.simpleName

        /**
         * Passed in as the avatar to show and returned in the result intent, where it carries the
         * id of any avatar the conversation switched to.
         */
        const val AVATAR_ID_EXTRA = "AVATAR_ID_EXTRA"
        const val HOST_APP_EXTRA = "com.evvavel.sdk.HOST_APP_EXTRA"
        const val UPDATE_CONVERSATIONS_LIST_EXTRA = "UPDATE_CONVERSATIONS_LIST_EXTRA"
        /**
         * The host app value decides the default audio mode when no saved choice and no recognised
         * audio extra exist.
         */
        const val HOST_APP_EVVAVEL = "HOST_APP_EVVAVEL"
        const val HOST_APP_SDK = "HOST_APP_SDK"
        const val HOST_APP_ASKFIRST = "HOST_APP_ASKFIRST"
        const val DISABLE_BACK_BUTTON = "com.evvavel.sdk.DISABLE_BACK_BUTTON"
        const val DO_NOT_STORE_DATA = "com.evvavel.sdk.ANONYMOUS_MODE"
        const val USER_INFO = "com.evvavel.sdk.USER_INFO"
        const val SESSION_EXPIRED_EXTRA = "SESSION_EXPIRED_EXTRA"

        /**
         * moveAvatarTextAndAnswerUp and fillPrevQuestionAndResponse translate the previous-answer
         * panel by this value minus the heights of its text and button. Text 120 px and button 80
         * px give a translationY of 50.
         */
        private const val TOP_POSITION_OF_PREVIOUS_ANSWER = 250
        private const val TOP_LOCATION_ANIMATION_TIME = 300L
        private const val HTML_PREPARATION_TIME = 200L
        private const val MOVE_TEXT_APPEAR_ANIMATION_TIME = 250L
        private const val INPUT_CONTROLS_ANIMATION_TIME = 250L
        private const val VOICE_SELECTION_HIGHLIGHT_TIME = 150L
        private const val ANSWERS_ALPHA_ANIMATION_TIME = 250L
        private const val SCROLL_HINT_ANIMATION_TIME = 250L
        /**
         * Used both as the target alpha of the scroll indicator and as the dimmed alpha of the
         * alternative spinner list while its end is still below the fold.
         */
        private const val SCROLL_HINT_ALPHA = 0.7f
        private const val ALPHA_ANIMATION_MOVE_TEXT_UP = 0.3f
        /**
         * The avatar area takes this share of the available height and the content area takes the
         * rest.
         */
        private const val AVATAR_FRACTIONAL_HEIGHT = 0.45

        // Request codes for activities
        private const val REQUEST_ENABLE_BT = 1121
        /**
         * onActivityResult tells these codes apart: returns from the app settings screens, the
         * Bluetooth enable prompt, the service finder, the video player and the camera.
         */
        private const val APP_SETTINGS_REQUEST_FOR_BT = 1201
        private const val APP_SETTINGS_REQUEST_FOR_CAM = 1202
        private const val SERVICE_FINDER_ACTIVITY = 1013
        private const val VIDEO_VIEW_ACTIVITY = 1221
        private const val IMAGE_CAPTURE_REQUEST = 1222

        private const val NHS_SELF_CARE_URL = "http://self-care.example/self-care/"

        // monitoring permissions
        private const val FITNESS_ACTIVITY_READ =
            "https://www.googleapis.com/auth/fitness.activity.read"
        /**
         * Each fitness scope string is wrapped in a Scope in signInGoogleAccount. All of them are
         * read-only scopes.
         */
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

        /**
         * These are Localization keys, not user-visible text; the warning dialog and the audio
         * prompt resolve them at display time.
         */
        private const val WARNING_PHONE_VOLUME_OFF_KEY = "WARNING_PHONE_SILENT"
        private const val WARNING_VOLUME_OFF_TITLE_KEY = "WARNING_VOLUME_OFF"
        private const val AUDIO_ASK_PROMPT_KEY = "AUDIO_ASK_PROMPT"
        private const val AUDIO_ASK_WITHOUT_KEY = "AUDIO_ASK_WITHOUT"
        private const val AUDIO_ASK_WITH_KEY = "AUDIO_ASK_WITH"

        /**
         * Runs once when the class is first initialised, before any instance exists. If the
         * library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the class
         * cannot be used.
         */
        init {
            System.loadLibrary("nativestatemachine")
        }
    }

    /**
     * Used only when no procedure id was passed; getProcedureIdAtIndex then turns it into a
     * procedure id.
     */
    private var assessmentIndex = 0
    // Google sign in values
    private lateinit var googleSignInClient: GoogleSignInClient

    // The procedure ID to start. If not supplied, the ID of the procedure at the
    // given assessment index will be selected.
    internal var procedureId = ""
    /**
     * Raw value of DEFAULT_AUDIO_EXTRA; the empty string means the extra was absent.
     */
    private var defaultAudioExtra = ""
    private var hostApp = ""
    /**
     * Starts as true and is set by checkAudioMode. The mute and unmute paths, the volume listener
     * and the avatar-failed dialog change it afterwards, and most speech and layout decisions read
     * it.
     */
    internal var isMuteMode = true
    private var isAvatarAnimating = false
    /**
     * Becomes true only after startWithProcedureID has been called, either in onAvatarLoaded or in
     * onStart. Final reports, speech stopping and restarts on return all depend on it.
     */
    private var isAssessmentStarted = AtomicBoolean(false)
    /**
     * Mirrors onStop and onStart so onAvatarLoaded knows whether the screen is in the background.
     */
    private var isAssessmentPaused = AtomicBoolean(false)
    /**
     * Records that the avatar finished loading while the screen was stopped, so onStart starts the
     * procedure instead of onAvatarLoaded.
     */
    private var readyToLoadAssessment = AtomicBoolean(false)
    /**
     * Set by showImage and cleared by removeImage. initRecyclerViewForButtonState turns a
     * non-empty value into an image header inside the button list.
     */
    private var stateImageUrl: String = ""
    /**
     * -1 means none was given; the avatar page-load handler then falls back to the state machine's
     * avatar code or the default avatar.
     */
    private var avatarId = -1
    /**
     * Avatar errors reported before the first successful load are ignored; see the onAvatarError
     * handler.
     */
    private val isAvatarLoaded = AtomicBoolean(false)
    /**
     * Mirrors the progress bar; goPreviousState refuses to act while it is true.
     */
    private var loadingProgressFlag = AtomicBoolean(false)
    private var speechRecognizer = SpeechRecognizer()
    /**
     * Words the recognizer is biased towards. Each choice callback replaces the list and the
     * remove callbacks empty it.
     */
    private var phrases = ArrayList<String>()
    /**
     * True only after Picasso reports success, so a zoom tap on a placeholder or error image does
     * nothing.
     */
    private var stateImageLoaded = false

    private var evvavelDataExecutor: EvvavelDataExecutor? = null

    /**
     * The layout manager and adapter persist between states of the same kind, so a new button or
     * multiselect state reuses them. Voice selection also reads them to find the row to highlight.
     */
    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Absolute path of the file handed to the camera app, returned as __capture_data on success
     * and cleared on failure.
     */
    private var currentPhotoPath: String? = null

    /**
     * Set when the user reaches the end of the content, so updateScrollHintVisibility does not
     * bring the hint back until new controls reset it.
     */
    private var scrollViewWasAtTheBottom = false

    /**
     * The last text the state machine asked the avatar to speak. It is replayed on resume and
     * after zooming in, and a non-empty value tells switchAvatarMode that a spoken status may
     * still be awaited.
     */
    private var lastAvatarSpeechText = ""
    /**
     * True while the pause overlay is showing. Back, resume and scroll-hint logic all branch on
     * it.
     */
    private var isAvatarPaused: Boolean = false
    /**
     * Set when setAvatarType loads a different avatar, so the next onAvatarLoaded answers the
     * state machine's pending request.
     */
    private var avatarIsChanging = false
    /**
     * JSON handed to KeywordManager before the conversation starts; null or empty skips it.
     */
    private var userInfo: String? = null
    /**
     * selectedPosition and selectIndicesStr hold the last answer until
     * sendSpinnerOrButtonResultToStateMachine reports it.
     */
    private var selectedPosition = -1
    private var selectIndicesStr = ""
    /**
     * Blocks further voice selections during the 150 ms press highlight.
     */
    private var itemInPressedStateByVoice = false
    /**
     * Comes from DO_NOT_STORE_DATA and is passed to the state machine as anonymous mode.
     */
    private var doNotStoreData = false

    //data for avatar speech text
    private var currentTTSPath:String = ""
    /**
     * A new name is generated at each recognition start and sent as __audio_data. It is emptied
     * when the recognizer is not connected, so results never refer to an earlier recording.
     */
    private var audioFilename:String = ""
    /**
     * Set by tryAskPermissionAndMakeCall. It must hold a value before onRequestPermissionsResult
     * reads it after a call-permission grant.
     */
    lateinit var phoneNumber: String
    /**
     * Main-thread handler for the 8-second speech download watchdog; see
     * startAvatarSpeechDownloadTimer.
     */
    private val avatarSpeechDownloadTimer = Handler(Looper.getMainLooper())
    /**
     * Taken from LibUtils in onCreate. While it is null, every device action reports a failure
     * code.
     */
    private var evvavelDeviceManager: IDeviceManager? = null
    // cache class for avatar speech files
    private var urlFileCache: URLFileCache? = null

    /**
     * Registered while the activity is constructed, since registerForActivityResult must be called
     * before the activity is started. A cancelled or failed sign-in gives a task whose getResult
     * throws, and onGoogleSignInComplete reports that as failure.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task: Task<GoogleSignInAccount> =
            GoogleSignIn.getSignedInAccountFromIntent(result.data)
        onGoogleSignInComplete(task)
    }

    // detect volume changes for this app
    private lateinit var volumeChangeHelper: VolumeChangeHelper

    // timer for text in webview avatar
    private val muteModeDisplayTextTimer = Handler(Looper.getMainLooper())

    internal lateinit var binding: ActivityEvvavelBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The steps below run in order: binding, view model observers, window flags, intent
        // extras, listeners, then one of three start-up paths. applyThemeColors runs last on all
        // three.
        super.onCreate(savedInstanceState)
        binding = ActivityEvvavelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Observers are registered before any view model call, so results arriving early still
        // reach this screen.
        viewModel = ViewModelProvider(this).get(EvvavelViewModel::class.java)
        setViewModelObservers()

        // Keep the screen from locking
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // disable autofit of edittext on the screen when keyboard is appearing
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // Get params
        assessmentIndex = intent.getIntExtra(ASSESSMENT_INDEX, 0)
        // An empty procedure id is filled in later from assessmentIndex, once the conversations
        // are known to exist.
        procedureId = intent.getStringExtra(ASSESSMENT_PROCEDURE_ID) ?: ""
        defaultAudioExtra = intent.getStringExtra(DEFAULT_AUDIO_EXTRA) ?: ""
        // A missing host app counts as the SDK host, which turns audio on by default in
        // checkAudioMode.
        hostApp = intent.getStringExtra(HOST_APP_EXTRA) ?: HOST_APP_SDK
        avatarId = intent.getIntExtra(AVATAR_ID_EXTRA, -1)
        doNotStoreData = intent.getBooleanExtra(DO_NOT_STORE_DATA, false)
        userInfo = intent.getStringExtra(USER_INFO)
        disableBackButton = intent.getBooleanExtra(DISABLE_BACK_BUTTON, false)

        // Volume changes only ever force mute: dropping to 0 with sound on mutes the avatar, and
        // raising the volume never unmutes it.
        volumeChangeHelper = VolumeChangeHelper(this)
        volumeChangeHelper.registerVolumeChangeListener { volumeLevel ->
            if (volumeLevel == 0 &&
                !isMuteMode) {
                muteAvatar()
            }
        }

        // Must be created before tryAskPermissionAndMakeCall can run, since that method reads it
        // without a check.
        marshMallowPermission = MarshMallowPermission(this)

        KeyboardUtils.hideKeyboard(this)
        // Starts the picker on today's date and wires its Done button.
        setupDatePicker()
        // hide labels around input elements
        pulsatorOff()

        // Drives the scroll indicator and the alpha of the alternative list as the main scroll
        // view moves.
        binding.mainScrollView.setOnScrollChangeListener {
            _: NestedScrollView, _: Int, y: Int, _: Int, _: Int ->
            run {
                // This is the scroll offset at which the bottom of the answers list lines up with the
                // bottom of the scroll view. For example, y=800, height 1200 and viewport 1400
                // give 600; below 600 some answers are still hidden under the fold.
                val threshold = binding.recyclerView.y +
                        binding.recyclerView.measuredHeight - binding.mainScrollView.measuredHeight

                // With no input expected, the hint stays hidden. Otherwise it fades in while
                // answers are still below the threshold and fades out once they are reached.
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

                // Recording that the bottom was reached stops updateScrollHintVisibility from
                // showing the hint again for this set of controls.
                if (y.toFloat() < threshold) {
                    scrollViewWasAtTheBottom = false
                    binding.alternativeRecyclerView.alpha = SCROLL_HINT_ALPHA
                } else {
                    scrollViewWasAtTheBottom = true
                    binding.alternativeRecyclerView.alpha = 1f
                }
            }
        }

        // Long spinner lists scroll inside alternativeRecyclerView rather than the main scroll
        // view, so their scrolling needs its own hint update.
        binding.alternativeRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateScrollHintVisibility()
            }
        })
        // main container is at least as tall as the available screen
        binding.mainScrollableContainer.setMinHeight(availableScreenHeight)

        binding.avatarSpeakText.htmlText = ""

        // The panel stays hidden until moveAvatarTextAndAnswerUp or addDisplayText positions and
        // shows it.
        binding.previousAnswerContainer.visibility = View.INVISIBLE
        binding.previousAnswerContainer.setOnClickListener(View.OnClickListener {
            onCreateGoPreviousClick(it)
        })
        binding.roundedCornersImage.root.setOnClickListener(View.OnClickListener {
            onCreateZoomClick(it)
        })
        binding.scrollIndicator.setOnClickListener(View.OnClickListener {
            onCreateScrollIndicatorClick(it)
        })
        binding.inputTextField.setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener onCreateEditorAction(v, actionId, event)
        }

        // The field is cleared after the answer is handed on, so the next state starts empty.
        binding.inputVoicePanel.setOnSubmitListener {
            onVoiceTextInputSendClick()
            binding.inputTextField.setText("")
        }
        binding.inputVoicePanel.setOnSwitchedToKeyboardListener(StopRecognitionAction(this))

        // Without the microphone permission, switching to the microphone does nothing.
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

        // The pinned Continue button only triggers the multiselect adapter's own submit; see
        // onCreateSubmitClick.
        binding.multiselectContinueButtonContainer.submitButton.text = Localization.getString("CONTINUE")
        binding.multiselectContinueButtonContainer.submitButton.setOnClickListener {
            onCreateSubmitClick(it)
        }
        // tuch on avatar does:
        // 1. start listening (if ASR is allowed);
        // change avatar state
        binding.avatarView.setOnTouchListener { v, event ->
            return@setOnTouchListener onCreateTouch(v, event)
        }

        // Set avatar container height
        binding.avatarViewContainer.layoutParams.height = avatarHeight

        // top menu
        binding.conversationMenu.setBackButtonVisibility(!disableBackButton)
        binding.conversationMenu.setVersionText("Acme Android 3.14")
        // When paused, back only removes the overlay and does not resume speech. Otherwise speech
        // stops and StopAvatarSpeechAndGoBackAction runs.
        binding.conversationMenu.onBackListener { // onBackListener in ActionBar (conversationMenu)
            if (isAvatarPaused) {
                // remove overlay if user pressed back on
                hidePauseOverlay { }
            } else {
                StopAvatarSpeechAndGoBackAction(this)()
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

        // Tapping the overlay fades it out and then runs ResumeAvatarSpeechAction.
        binding.conversationPauseOverlay.setOnClickListener(View.OnClickListener {
            onCreatePauseOverlayClick(it)
        })

        // overlay
        binding.conversationPauseOverlayButtonContainer.layoutParams.height = avatarHeight

        binding.deviceWaitingLayout.cancelButton.setOnClickListener(View.OnClickListener {
            onCreateDeviceCancelClick(it)
        })

        // make sure we are online
        if (!LibUtils.isInternetOnline()) {
            // With no connection, the only way out is the dialog's button, which closes the screen
            // without a result.
            showSingleButtonDialog(
                title = Localization.getString("CONNECTION_ERROR"),
                message = Localization.getString("ERROR_NO_NETWORK_MESSAGE"),
                positiveButtonLabel = Localization.getString("OK"),
                dialogAction = {
                    finish()
                }
            )
        } else if (TextUtils.isEmpty(ConversationsAndSettings.conversationsJSON)) {
            // No conversation data: the caller gets RESULT_OK with ASSESSMENT_IS_EMPTY_EXTRA set,
            // and no session is created.
            val intent = Intent()
            intent.putExtra(ASSESSMENT_IS_EMPTY_EXTRA, true)
            setResult(RESULT_OK, intent)
            finishActivityAnimated()
        } else {
            // Each launch gets a new random session id, shared by LibUtils, the state machine and
            // the data executor so that their records match.
            val sessionId = UUID.randomUUID().toString()
            LibUtils.conversationSessionID = sessionId
            EvvavelStateMachine.getInstance().setSessionID(sessionId)
            EvvavelStateMachine.getInstance().setAnonymousMode(doNotStoreData)
            evvavelDataExecutor = EvvavelDataExecutor(sessionId, this)
            if (procedureId.isEmpty()) {
                // The index extra defaults to 0, so with neither extra the first procedure is
                // used.
                procedureId = EvvavelStateMachine.getInstance().getProcedureIdAtIndex(assessmentIndex)
            }

            //all params of oddcast api call: url and suffix of url
            val url =
                EvvavelStateMachine.getInstance().oddcastEndpointParams["__oddcast_endpoint_url"]
            // Missing endpoint parameters fall back to the built-in address. A null suffix appends
            // nothing, so url "u" with no suffix gives "u".
            val suffix =
                EvvavelStateMachine.getInstance().oddcastEndpointParams["__oddcast_suffix"]

            //parameters for cache: if app loads URL file, it keeps file in own storage
            val oddcastAPIUrl = if (url.isNullOrEmpty()) {
                "https://apis.example/cdn/getAvatarAudio?mode=gen.php&orgID=1&cache_flag=3&"
            } else {
                url + (suffix ?: "")
            }
            urlFileCache = URLFileCache(oddcastAPIUrl, LibUtils.applicationContext, null)
            evvavelDeviceManager = LibUtils.deviceManager
            // The device manager gets the state machine and this activity, so it can report device
            // results by itself.
            evvavelDeviceManager?.initialize(EvvavelStateMachine.getInstance(), this)
            binding.pluggableWidgetControl.preload()
            // Permission is settled first, so the recognizer is set up only when recording is
            // allowed. The audio mode is fixed next, and only then does InitConversationAction
            // run.
            checkRecordAudioPermission { recordPermissionGranted ->
                if (recordPermissionGranted) {
                    setupSpeechRecognizer()
                }
                checkAudioMode(InitConversationAction(this))
            }
        }
        // Runs on all three start-up paths, including the two that finish at once.
        applyThemeColors()
    }

    /**
     * Clears the activity-scoped executors held by the state machine and KeywordManager before
     * finishing, so neither keeps calling into a closed screen.
     */
    override fun finishActivityAnimated() {
        EvvavelStateMachine.getInstance().setActionExecutor(null)
        KeywordManager.setDataExecutor(null)
        super.finishActivityAnimated()
    }

    /**
     * Applies the current theme colours to text, icons, buttons and the avatar background; the
     * overlay's icon is found by its "button_icon" tag.
     */
    private fun applyThemeColors() {
        binding.run {
            avatarSpeakText.setTextColor(Themes.primaryTextColor)
            previousAnswerAvatarSpeakText.setTextColor(Themes.primaryTextColor)

            Themes.stylizeImageViewTint(progressBar)
            Themes.stylizeImageViewTint(conversationPauseOverlay.findViewWithTag("button_icon"))
            Themes.stylizeImageViewTint(inputTextSendButton)
            Themes.stylizeTextColor(inputTextField)
            Themes.stylizePreviousAnswerButton(previousAnswerButton)
            Themes.stylizeAssessmentButton(inputDateButton)
            Themes.stylizeAssessmentButton(multiselectContinueButtonContainer.submitButton)
            Themes.stylizeTextColor(deviceWaitingLayout.cancelButton)
            Themes.stylizeAvatarBackground(avatarViewBackground)
        }
    }

    private fun onCreateScrollChanged(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        updateScrollHintVisibility()
    }

    private fun onCreateGoPreviousClick(v: View?) {
        goPreviousState()
    }

    private fun onCreateZoomClick(v: View?) {
        openZoomImageView()
    }

    private fun onCreateScrollIndicatorClick(v: View?) {
        scrollIndicatorClick()
    }

    private fun onCreateEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The IME action IDs for unspecified and done both submit the text, and returning true
        // consumes them. Other actions, such as next, keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
            onInputTextClick(null)
            return true
        }
        return false
    }

    private fun onCreateSubmitClick(v: View?) {
        // The safe cast makes this a no-op unless a multiselect adapter is current.
        val adapter = currentStateAdapter as? SpinnerMultiselectStateAdapter
        adapter?.triggerSubmit()
    }

    private fun onCreateTouch(v: View?, event: MotionEvent): Boolean {
        // Only a finger lift inside the avatar's hit area counts as a tap. Returning false leaves
        // the gesture to the avatar view.
        if (event.action == MotionEvent.ACTION_UP) {
            if (isInsideAvatarBounds(event.rawX.toInt(), event.rawY.toInt())) {
                avatarWebViewClicked()
            }
        }
        return false
    }

    private fun onCreatePauseOverlayClick(v: View?) {
        hidePauseOverlay(ResumeAvatarSpeechAction(this))
    }

    private fun onCreateDeviceCancelClick(v: View?) {
        handleDeviceCancel()
    }

    /**
     * Precedence is: a saved choice, then a recognised audio extra, then the host app; with none
     * of these, isMuteMode keeps its value. A device volume of 0 then forces mute and skips any
     * prompt. Example: extra "ask", no saved choice, volume 5: the dialog appears, and its
     * "without" button saves mute = true.
     */
    private fun checkAudioMode(onResult: () -> Unit) {
        var askDefaultAudio = false

        fun processDefaultAudioParam(defaultAudioKey: String) {
            when (defaultAudioKey) {
                DEFAULT_AUDIO_ASK -> askDefaultAudio = true
                DEFAULT_AUDIO_OFF -> isMuteMode = true
                DEFAULT_AUDIO_ON -> isMuteMode = false
            }
        }

        // Once the user has answered the prompt, the saved choice overrides every extra and host
        // rule on later launches.
        val promptAskDefaultAudio = LibUtils.hasIsMuteMode()
        if (promptAskDefaultAudio) {
            isMuteMode = LibUtils.readIsMuteMode()
        } else if (DEFAULT_AUDIO_ARRAY.contains(defaultAudioExtra)) {
            processDefaultAudioParam(defaultAudioExtra)
        } else if (hostApp == HOST_APP_SDK || hostApp == HOST_APP_EVVAVEL) {
            isMuteMode = false
        } else if (hostApp == HOST_APP_ASKFIRST)
            askDefaultAudio = true

        if (volumeChangeHelper.currentVolume == 0) {
            isMuteMode = true
            onResult()
        } else {
            if (askDefaultAudio) {
                val message = Localization.getString(AUDIO_ASK_PROMPT_KEY)
                val withoutMute = Localization.getString(AUDIO_ASK_WITHOUT_KEY)
                val withMute = Localization.getString(AUDIO_ASK_WITH_KEY)
                // The dialog cannot be cancelled, so onResult runs exactly once, from one of its
                // two buttons.
                createAlertDialogBuilder("", message).run {
                    // The positive button is labelled with the "without" string and turns sound
                    // off; the negative button turns it on. Both save the choice.
                    setPositiveButton(withoutMute) { _, _ ->
                        isMuteMode = true
                        LibUtils.saveIsMuteMode(isMuteMode)
                        onResult()
                    }
                    setNegativeButton(withMute) { _, _ ->
                        isMuteMode = false
                        LibUtils.saveIsMuteMode(isMuteMode)
                        onResult()
                    }
                    setCancelable(false)
                    show().also {
                        Themes.stylizeDialogButtons(it)
                    }
                }
            } else {
                onResult()
            }
        }
    }

    private fun setViewModelObservers() {
        // Each LiveData maps to a handler below. The interim-report success only runs a cleanup
        // observer with null.
        viewModel.progressBarVisible.observe(this) { loadingInProgress(it) }
        viewModel.onSessionExpired.observe(this) { this.onSessionExpired() }
        viewModel.onGetDynamicStateFailed.observe(this) { this.onGetDynamicStateFailed(it) }
        viewModel.onInterimReportSuccess.observe(this) { ActionResultsCleanupObserver.onChanged(null) }
        viewModel.onGetConversationResult.observe(this) { this.onGetConversationResult(it) }

        viewModel.onSymptomCheckerOutcomeResult.observe(this) { this.onSymptomCheckerOutcomeResult(it) }
    }

    /**
     * Builds the final result. RESULT_OK carries the avatar id and, when needed, a list-update
     * flag. The result JSON is not put in the intent; it goes into ExtendedDataHolder under
     * "result", and only when the assessment had started.
     */
    private fun onSymptomCheckerOutcomeResult(outcomeResult: String) {

        val resultIntent = Intent()
        resultIntent.putExtra(AVATAR_ID_EXTRA, avatarId)
        if (viewModel.shouldUpdateConversationsList)
            resultIntent.putExtra(UPDATE_CONVERSATIONS_LIST_EXTRA, true)
        setResult(Activity.RESULT_OK, resultIntent)
        var resultJsonStr = if (isAssessmentStarted.get()) {
            EvvavelStateMachine.getInstance().composeFullAssessmentResultJson(false)
        } else {""}
        // The outcome is parsed and nested as an object under "outcomeResult". If either string is
        // not valid JSON, the plain assessment JSON is kept as it was.
        if (resultJsonStr.isNotEmpty() && outcomeResult.isNotEmpty()) {
            try {
                val resultJson = JSONObject(resultJsonStr)
                resultJson.put("outcomeResult", JSONObject(outcomeResult))
                resultJsonStr = resultJson.toString()
            } catch (_: Exception) {}
        }
        if (resultJsonStr.isNotEmpty())
            ExtendedDataHolder.getInstance().putExtra("result", resultJsonStr)

        finishActivityAnimated()
    }

    /**
     * On success, the conversation JSON is stored for the procedure and the voice is set only when
     * all three TTS keys exist. The executor is installed before the avatar load starts, because
     * onAvatarLoaded may start the procedure. An error closes the screen.
     */
    private fun onGetConversationResult(conversation: EvvavelViewModel.Result<String>) {
        when (conversation) {
            is EvvavelViewModel.Result.Success -> {
                EvvavelStateMachine.getInstance().setAssessmentJsonForProcedureID(procedureId, conversation.data)
                val ttsParams = EvvavelStateMachine.getInstance().getTTSParamsForProcedureID(procedureId)
                if (ttsParams != null && ttsParams.containsKey("voice_id")
                                && ttsParams.containsKey("voice_engine")
                                && ttsParams.containsKey("language_id")) {
                    AvatarSettings.setAvatarVoice("${ttsParams["voice_engine"]}",
                                    "${ttsParams["language_id"]}",
                                    "${ttsParams["voice_id"]}")
                }
                setupStateMachine()
                setupAvatar()
            }
            is EvvavelViewModel.Result.Error -> {
                finishActivityAnimated()
            }
        }
    }

    /**
     * Retry sends the same cached state list again. Exit stops the assessment and goes through the
     * outcome path.
     */
    private fun onGetDynamicStateFailed(cachedStates: ArrayList<String>) {
        val errorTitle = Localization.getString("CONNECTION_ERROR")
        val errorMessageText = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val exitButton = Localization.getString("EXIT_HEADER")
        val retryButton = Localization.getString("RETRY")
        createAlertDialogBuilder(errorTitle, errorMessageText).run {
            setPositiveButton(exitButton) { _, _ ->
                stopAssessmentByButtonOrMenu()
            }
            setNegativeButton(retryButton) { _, _ ->
                viewModel.getDynamicState(cachedStates)
            }
            setCancelable(false)
            show().also {
                Themes.stylizeDialogButtons(it)
            }
        }
    }

    /**
     * Device work is cancelled first. The caller sees SESSION_EXPIRED_EXTRA, and the outcome
     * request later overwrites the result intent in onSymptomCheckerOutcomeResult.
     */
    private fun onSessionExpired() {
        evvavelDeviceManager?.handleCancel()
        val resultIntent = Intent()
        resultIntent.putExtra(SESSION_EXPIRED_EXTRA, true)
        setResult(Activity.RESULT_OK, resultIntent)
        finishActivityWithResult()
    }

    /**
     * When paused, the overlay is faded out before switching, so the mute transition never runs
     * under the overlay.
     */
    internal fun muteAvatar() {
        val transit: () -> Unit = {
            isMuteMode = true
            switchAvatarMode()
        }
        if (isAvatarPaused) hidePauseOverlay(transit) else transit()
    }

    private fun unmuteAvatar() {
        // At zero volume the unmute is refused: the menu is shown again at the mute position with
        // a warning, and isMuteMode stays true.
        if (volumeChangeHelper.currentVolume == 0) {

            binding.conversationMenu.show(isMuteMode, getMuteModeMenuPosition())
            showSingleButtonDialog(
                    Localization.getString(WARNING_VOLUME_OFF_TITLE_KEY),
                    Localization.getString(WARNING_PHONE_VOLUME_OFF_KEY),
                    Localization.getString("OK"))

        } else {
            isMuteMode = false
            switchAvatarMode()
        }
    }

    private fun avatarWebViewClicked() {
        // In mute mode, a tap hides the menu and then tries to unmute. With sound on, it asks the
        // avatar view to pause, which ends in onAvatarPauseRequired.
        if (isMuteMode) {
            binding.conversationMenu.hide { unmuteAvatar() }
        } else {
            binding.avatarView.triggerAvatarPauseRequired()
        }
    }

    /**
     * The flags change in the end action, so isAvatarPaused stays true during the 200 ms fade and
     * complete runs only after it.
     */
    private fun hidePauseOverlay(complete: (() -> Unit)? = null) {
        val overlay = binding.conversationPauseOverlay
        overlay.animate()
                .alpha(0f)
                .setDuration(200)
                .withLayer()
                .withEndAction {
                    overlay.visibility = View.INVISIBLE
                    isAvatarPaused = false
                    binding.conversationMenu.elevation = 0f
                    updateScrollHintVisibility()

                    complete?.invoke()
                }
                .start()
    }


    private fun showPauseOverlay() {
        // The flag is set before updateScrollHintVisibility, so that call hides the hint and the
        // pinned Continue button.
        isAvatarPaused = true

        binding.conversationMenu.elevation = 1f
        updateScrollHintVisibility()

        binding.conversationPauseOverlay.apply {
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(200).withLayer().start()

        }
    }


    private fun pauseAvatarSpeech() {
        binding.avatarView.pauseAudio()
    }

    internal fun resumeAvatarSpeech() {
        binding.avatarView.resumeAudio()
    }

    private fun isInsideAvatarBounds(x: Int, y: Int): Boolean {
        val location = IntArray(2)
        binding.avatarViewContainer.getLocationOnScreen(location)

        // Example: a 1000x900 container scaled to 0.4 gives width 400, height 360 and halfSide
        // 135, so a 270 px square around the centre counts. Unscaled, the whole container rect
        // counts.
        val rect = if (isMuteMode) {
            // The avatar is scaled in mute mode; only a square around its centre counts
            val width = binding.avatarViewContainer.width * binding.avatarViewContainer.scaleX
            val height = binding.avatarViewContainer.height * binding.avatarViewContainer.scaleY
            val centerX = (location[0] + width / 2).toInt()
            val halfHeight = height / 2
            val centerY = (location[1] + halfHeight).toInt()
            val halfSide = (halfHeight * 0.75).toInt()
            Rect(centerX - halfSide, centerY - halfSide, centerX + halfSide, centerY + halfSide)
        } else {
            Rect(
                location[0],
                location[1],
                location[0] + binding.avatarViewContainer.width,
                location[1] + binding.avatarViewContainer.height
            )
        }

        return rect.contains(x, y)
    }

    private fun restartAvatarSpeech() {
        // Replays the last line unless sound is off, nothing was said yet, or a pluggable widget
        // owns the screen.
        val state = EvvavelStateMachine.instance.currentState
        val pluggableWidgetState = (state?.type === StateType.PLUGGABLE_WIDGET)

        if (!isMuteMode && (lastAvatarSpeechText.isNotEmpty()) && !pluggableWidgetState) {
            avatarSayText(lastAvatarSpeechText)
        }
    }

    private fun pulsatorOff() {
        // Wrapped in runOnUiThread because recognizer callbacks call it off the main thread.
        runOnUiThread {
            binding.pulsatorBottom.visibility = View.GONE
            binding.pulsatorBottom.reset()
            binding.pulsatorBottom.stop()
            binding.pulsatorMiddle.visibility = View.GONE
            binding.pulsatorMiddle.reset()
            binding.pulsatorMiddle.stop()
        }
    }

    private fun pulsatorOn() {
        runOnUiThread {
            val currentState = EvvavelStateMachine.instance.currentState
            val stateType = currentState?.type
            // Voice select and speech input show the lower pulsator, near the voice panel; other
            // states use the middle one.
            val pulsator = if (
                stateType === StateType.VOICE_SELECT ||
                stateType === StateType.SPEECH_INPUT) binding.pulsatorBottom else binding.pulsatorMiddle

            pulsator.visibility = View.VISIBLE
            pulsator.reset()
            pulsator.start()
        }
    }

    private fun startRecognition() {
        // Nothing starts when the recognizer is not connected. In that case the audio name is
        // cleared, so later results carry an empty __audio_data.
        if (speechRecognizer.isConnected())
        {
            pulsatorOn()
            val currentState = EvvavelStateMachine.instance.currentState
            val stateType = currentState?.type
            // Free speech and voice select states turn off the many-speakers option; all other
            // states turn it on.
            val allowManySpeakers = stateType != StateType.SPEECH_INPUT && stateType != StateType.VOICE_SELECT

            val lang = EvvavelStateMachine.instance.getSpeechInputLanguage()

            speechRecognizer.start(lang, allowManySpeakers, phrases)
            val userName = LibUtils.readUserName()
            audioFilename = EvvavelStateMachine.instance.generateAudioFilename(userName)
        }
        else
        {
            audioFilename = ""
        }
    }

    fun stopRecognition() {
        pulsatorOff()
        speechRecognizer.stop()
    }

    /**
     * Only speech input and voice select states answer a failed recognition. They hide the panel
     * and send a single space as the final result, with the current audio name.
     */
    private fun voiceWasNotRecognized()
    {
        val currentStateType = EvvavelStateMachine.instance.currentState.type
        if(currentStateType == StateType.SPEECH_INPUT || currentStateType == StateType.VOICE_SELECT)
        {
            runOnUiThread {
                binding.inputVoicePanel.visibility = View.GONE
                EvvavelStateMachine.instance.receivedResult("__input_mode" to "voice", "__final_speech_result" to " ", "__audio_data" to audioFilename)
            }
        }

    }

    private fun setupSpeechRecognizer() {
        // Final interim results are sent as __user_speech_input in every state; the voice panel
        // text is updated only in speech input and voice select states.
        speechRecognizer.onInterimResult { text, final ->
            val stateType = EvvavelStateMachine.instance.currentState?.type

            Timber.d("Recognizer Interim: $text")
            runOnUiThread {
                if (final) {
                    if (stateType === StateType.SPEECH_INPUT || stateType === StateType.VOICE_SELECT) {
                        binding.inputVoicePanel.setInterimText(text)
                    }
                    EvvavelStateMachine.instance.receivedResult("__input_mode" to "voice", "__user_speech_input" to text, "__audio_data" to audioFilename)
                }
            }
        }

        speechRecognizer.onError {
            Timber.d("Recognizer Error")
            pulsatorOff()
            voiceWasNotRecognized()
        }

        // A start-of-speech timeout is handled exactly like an error: the pulsator stops and
        // voiceWasNotRecognized runs.
        speechRecognizer.onStartOfSpeechTimeout {
            Timber.d("Recognizer Start of speech")
            pulsatorOff()
            voiceWasNotRecognized()
        }

        // The final result only fixes the panel's base text; the answer itself is sent at end of
        // speech or on submit.
        speechRecognizer.onFinalResult {
            Timber.d("Recognizer final")
            runOnUiThread {
                binding.inputVoicePanel.updateBaseText()
            }
        }


        speechRecognizer.onEndOfSpeechTimeout {
            Timber.d("Recognizer End of speech")
            val stateType = EvvavelStateMachine.instance.currentState?.type

            // At end of speech, whatever the panel holds becomes __final_speech_result.
            if (stateType === StateType.SPEECH_INPUT || stateType === StateType.VOICE_SELECT) {
                runOnUiThread {
                    binding.inputVoicePanel.visibility = View.GONE
                    EvvavelStateMachine.instance.receivedResult("__input_mode" to "voice", "__final_speech_result" to binding.inputVoicePanel.text, "__audio_data" to audioFilename)
                }
            }
        }

        // Connects after all callbacks are registered, so no early event is missed.
        speechRecognizer.connect()
    }

    private fun checkRecordAudioPermission(onResult: (Boolean) -> Unit) {
        // Already granted calls onResult(true) at once. Otherwise RecordAudioPermissionListener
        // receives the request and the callback.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // We are allowed to record the audio
            onResult(true)
        } else {
            // No audio permission.
            val request = permissionsBuilder(Manifest.permission.RECORD_AUDIO).build()
            request.addListener(RecordAudioPermissionListener(request, onResult, this))
            request.send()
        }
    }

    internal fun microphonePermissionDisableToast() {
        Toast.makeText(this, Localization.getString("MICROPHON_PERMISION_DISABLE_TOAST"), Toast.LENGTH_SHORT).show()
    }

    private fun setupDatePicker() {
        // The picker starts on today's date; addCalendar resets it each time a date state opens.
        val calendar = Calendar.getInstance()
        val yearNow = calendar.get(Calendar.YEAR)
        val monthNow = calendar.get(Calendar.MONTH)
        val dayNow = calendar.get(Calendar.DAY_OF_MONTH)

        binding.inputDatePicker.updateDate(yearNow, monthNow, dayNow)

        binding.inputDateButton.text = Localization.getString("DONE")
        binding.inputDateButton.setOnClickListener { onInputDateClick() }
    }

    /**
     * DatePicker and Calendar both use 0-based months, so picker month 0, day 5 formats with
     * "01-05" as month and day. The answer moves up before CalendarDateResultAction runs.
     */
    private fun onInputDateClick() {
        val year = binding.inputDatePicker.year
        val month = binding.inputDatePicker.month
        val day = binding.inputDatePicker.dayOfMonth

        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day)
        val formatedDateString = sdf.format(calendar.time)

        binding.inputDatePanel.visibility = View.GONE

        moveAvatarTextAndAnswerUp(formatedDateString) {
            CalendarDateResultAction(formatedDateString)()
        }
    }

    private fun openZoomImageView() {
        // Requires a successful load. The viewer shows the drawable already in the image view
        // rather than loading the URL again.
        if (stateImageUrl.isNotEmpty() && stateImageLoaded) {
            val imageView = binding.roundedCornersImage.imageView
            val options = StfalconImageViewer.Builder<String>(this, arrayOf(stateImageUrl)) { view, _ ->

                view.setImageDrawable(imageView.drawable)
            }

            options.withBackgroundColor(Color.WHITE)
            options.withTransitionFrom(imageView)
            options.show()
        }
    }

    private fun stopMuteModeDisplayTextTimer() {
        muteModeDisplayTextTimer.removeCallbacksAndMessages(null)
    }

    /**
     * Skip states, and image-with-buttons states with exactly one choice, are the states where
     * mute mode advances on a reading timer instead of waiting for a tap.
     */
    private fun isSkipState(): Boolean {
        val state = EvvavelStateMachine.instance.currentState
        val showOverlay =
            state.type === StateType.IMAGE_WITH_BUTTONS && EvvavelStateMachine.instance.currentState.choices.size == 1

        return state.type === StateType.SKIP || showOverlay
    }

    /**
     * The wait comes from the tag-stripped prompt through EvvavelAvatarView.getTextReadWaitTime.
     * When it ends, the prompt moves up with no answer and the spoken status is reported as
     * success.
     */
    private fun startMuteModeDisplayTextTimer() {
        val text = binding.avatarSpeakText.htmlText.stripHtmlTags()
        val textReadWaitTime = EvvavelAvatarView.getTextReadWaitTime(text)
        muteModeDisplayTextTimer.postDelayed({
            moveAvatarTextAndAnswerUp("") {
                EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "success")
            }
        }, textReadWaitTime.toLong())
    }

    private fun switchAvatarMode() {
        // The choice is saved and the size passed to the state machine before the animation
        // starts.
        LibUtils.saveIsMuteMode(isMuteMode)

        val avatarSize = if (isMuteMode) "small" else "big"
        EvvavelStateMachine.getInstance().setAvatarSize(avatarSize)

        setAvatarSize(true)

        stopMuteModeDisplayTextTimer()

        // Muting cancels pending speech (empty TTS path, watchdog, audio, recognizer). If a line
        // was pending, a skip state starts the reading timer and any other state gets the spoken
        // status at once, so the state machine is not left waiting for audio. After unmuting,
        // speech resumes in onAvatarZoomIn's end action.
        if (isMuteMode) {
            currentTTSPath = ""
            stopRecognition()
            stopAvatarSpeechDownloadTimer()
            binding.avatarView.stopAudio()
            if (lastAvatarSpeechText.isNotEmpty()) {
                if (isSkipState()) {
                    startMuteModeDisplayTextTimer()
                } else {
                    EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "success")
                }
            }
        }
    }

    internal fun setAvatarSize(withAnimation: Boolean) {
        // Sound-on mode drops the previous-answer panel behind the content and hides it; mute mode
        // raises it.
        binding.inputVoicePanel.shouldHideInputTypeControls = isMuteMode

        if (isMuteMode) {
            binding.apply {
                previousAnswerContainer.elevation = 0F
            }
            onAvatarZoomOut(withAnimation)
        } else {
            onAvatarZoomIn(withAnimation)

            binding.apply {
                previousAnswerContainer.elevation = -1F
                previousAnswerContainer.visibility = View.INVISIBLE
                previousAnswerButtonContainer.visibility = View.INVISIBLE
            }
        }

        updateAvatarBlinkingAndMovement()
    }

    private fun onAvatarZoomIn(withAnimation: Boolean) {
        val isLayoutRtL = resources.getInteger(R.integer.locale_mirror_flip) != 0
        isAvatarAnimating = true
        // When the animation ends, the menu appears 250 ms later only if animated and the mask
        // fades. A voice input state switches the panel to the microphone; otherwise the last line
        // is spoken again.
        avatarAnim.avatarZoomIn(
            this,
            binding.avatarViewContainer,
            isLayoutRtL,
            object : AvatarAnimation.IAnimation {
                override fun onAnimationEnd() {
                    isAvatarAnimating = false

                    Handler(mainLooper).postDelayed({
                        if (withAnimation) {
                            binding.conversationMenu.show(false)
                        }
                    }, 250)

                    binding.avatarViewMask.startAnimation(avatarAnim.animFadeOut)

                    if (EvvavelStateMachine.getInstance().getIsCurrentStateVoiceInput()) {
                        binding.inputVoicePanel.switchToMicrophone()
                    } else if (lastAvatarSpeechText.isNotEmpty()) {
                        avatarSayText(lastAvatarSpeechText)
                    }
                }
            },
            withAnimation
        )
    }

    private fun onAvatarZoomOut(withAnimation: Boolean) {
        val isLayoutRtL = resources.getInteger(R.integer.locale_mirror_flip) != 0
        isAvatarAnimating = true
        // When the animation ends, the menu is placed over the small avatar and the previous
        // answer is filled in, both only when animated. A voice input state falls back to the
        // keyboard.
        avatarAnim.avatarZoomOut(
            this,
            binding.avatarViewContainer,
            binding.avatarViewMask,
            isLayoutRtL,
            object : AvatarAnimation.IAnimation {
                override fun onAnimationEnd() {
                    isAvatarAnimating = false
                    if (withAnimation) {
                        binding.conversationMenu.show(true, getMuteModeMenuPosition())
                    }

                    // add the previous question and response in previous answer viewlet here
                    if (withAnimation) {
                        fillPrevQuestionAndResponse()
                    }
                    if (EvvavelStateMachine.getInstance().getIsCurrentStateVoiceInput()) {
                        binding.inputVoicePanel.switchToKeyboard()
                    }
                }
            },
            withAnimation
        )
    }

    /**
     * x sits at 67% of the scaled width, or 33% in right-to-left layouts; y is in scroll content
     * coordinates. Example: container top 300, scroll view top 100, scrollY 0, height 900 at scale
     * 0.4: 200 + 288 = 488.
     */
    private fun getMuteModeMenuPosition(): PointF {
        val isLayoutRtL = resources.getInteger(R.integer.locale_mirror_flip) != 0
        val avatarViewContainerLocationOnScreen = IntArray(2)
        binding.avatarViewContainer.getLocationOnScreen(avatarViewContainerLocationOnScreen)
        val mainScrollViewLocationOnScreen = IntArray(2)
        binding.mainScrollView.getLocationOnScreen(mainScrollViewLocationOnScreen)

        val xPosition = (if (isLayoutRtL) {
            (avatarViewContainerLocationOnScreen[0]
                    + binding.avatarViewContainer.width
                    * binding.avatarViewContainer.scaleX * 0.33f)
        } else {
            (avatarViewContainerLocationOnScreen[0]
                    + binding.avatarViewContainer.width
                    * binding.avatarViewContainer.scaleX * 0.67f)
        })

        // to adjust and position the menu over the avatar
        val yPosition = (avatarViewContainerLocationOnScreen[1]
                - mainScrollViewLocationOnScreen[1] + binding.mainScrollView.scrollY
                + binding.avatarViewContainer.height
                * binding.avatarViewContainer.scaleY * 0.80F)

        return PointF(xPosition, yPosition)
    }

    private fun updateAvatarBlinkingAndMovement() {
        // A muted avatar is held still; with sound on, it returns to its default blinking and
        // movement.
        if (isMuteMode) {
            binding.avatarView.makeAvatarStatic()
        } else {
            binding.avatarView.clearAvatarToDefault()
        }
    }

    private fun showAvatarFailedDialog() {
        // Audio stops before the dialog. Continue mutes the avatar after hiding the menu. Retry
        // restarts the current state, and only once the assessment has started.
        binding.avatarView.stopAudio()

        val header = Localization.getString("AVATAR_SPEAK_ERROR")
        val message = Localization.getString("AVATAR_FAILED_DIALOG_MESSAGE")
        val positiveButton = Localization.getString("CONTINUE")
        val negativeButton = Localization.getString("RETRY")

        val builder = createAlertDialogBuilder(header, message)
        builder.setPositiveButton(positiveButton) { _, _ ->
            binding.conversationMenu.hide {
                isMuteMode = true
                switchAvatarMode()
            }
        }
        builder.setNegativeButton(negativeButton) { _, _ ->
            if (isAssessmentStarted.get()) {
                EvvavelStateMachine.getInstance().resetToBeginOfCurrentState()
            }
        }
        builder.setCancelable(false)
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    /**
     * Result of permissions dialog, invoked from the OS
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the call-phone request code is handled. An empty grant array, as after an
        // interrupted request, counts as a denial and reports failure.
        when (requestCode) {
            MarshMallowPermission.CALL_PHONE_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeCall(phoneNumber)
                } else {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__phone_call_result",
                        "failure"
                    )
                }
            }
        }
    }

    /**
     * Ask permission to make calls if required, otherwise make the call
     */
    internal fun tryAskPermissionAndMakeCall(phoneNumber: String) {
        this.phoneNumber = phoneNumber
        // This parameter is not stored. After a permission grant, the call uses the phoneNumber
        // property, which must already hold the number. marshMallowPermission must be set before
        // this runs, or reading it throws.
        if (!marshMallowPermission.checkCallPhonePermission()) {
            // The answer arrives in onRequestPermissionsResult.
            marshMallowPermission.requestPermissionCallPhone()
        } else {
            makeCall(phoneNumber)
        }
    }

    /**
     * Reports success to the state machine and makes the call.
     */
    private fun makeCall(phoneNumber: String) {
        // Success is reported before the dial intent is started.
        EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "success")
        LibUtils.makeCall(phoneNumber, this)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // The TTS path is cleared first, so cache callbacks that arrive late are dropped by their
        // path check.
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        volumeChangeHelper.unregisterReceiver()
        speechRecognizer.disconnect()
        KeyboardUtils.hideKeyboard(this)
        isAssessmentStarted.set(false)
    }

    /**
     * Back never leaves directly; it always opens the exit dialog.
     */
    override fun onBackPressed() {
        onExitButtonClick()
    }

    private fun onExitButtonClick() {
        KeyboardUtils.hideKeyboard(this)

        // Already paused means speech is already stopped, so the state machine is not paused a
        // second time.
        if (!isAvatarPaused) {
            pauseAssessment()
        }

        val header = Localization.getString("EXIT_HEADER")
        val message = Localization.getString("EXIT_MSG")
        val positiveButton = Localization.getString("YES")
        val negativeButton = Localization.getString("CANCEL")

        val builder = createAlertDialogBuilder(header, message)
        builder.setPositiveButton(positiveButton) { _, _ ->
            stopAssessmentByButtonOrMenu()
        }
        builder.setNegativeButton(negativeButton) { _, _ ->
            resumeAssessment()
        }
        // Dismissing the dialog resumes the assessment, just as Cancel does.
        builder.setCancelable(true)
        builder.setOnCancelListener {
            resumeAssessment()
        }
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    private fun resumeAssessment() {
        // While the overlay shows, resuming is left to the overlay tap.
        if (!isAvatarPaused) {
            restartAvatarSpeech()
            EvvavelStateMachine.getInstance().resumeStateMachine()
        }
    }

    private fun pauseAssessment() {
        EvvavelStateMachine.getInstance().pauseStateMachine()
        stopAvatarSpeech()
    }

    internal fun stopAvatarSpeech() {
        // Does nothing before the assessment starts or while muted, since no audio or recognition
        // runs then.
        if (isAssessmentStarted.get() && !isMuteMode) {
            binding.avatarView.stopAudio()
            stopAvatarSpeechDownloadTimer()
            stopRecognition()
        }
    }

    private fun startAvatarSpeechDownloadTimer() {
        // Restarting cancels any earlier watchdog. If speech has not started after 8000 ms, the
        // failure dialog appears; onSpeechStarted and the stop paths cancel it.
        stopAvatarSpeechDownloadTimer()
        avatarSpeechDownloadTimer.postDelayed({
            showAvatarFailedDialog()
        }, 8000)
    }

    private fun stopAvatarSpeechDownloadTimer() {
        avatarSpeechDownloadTimer.removeCallbacksAndMessages(null)
    }

    /** Stops a running assessment, reports it and cancels device handling */
    private fun stopAssessmentByButtonOrMenu() {
        // A final report is sent only for a started assessment, after forcing finish and detaching
        // the executor. Saving records, cancelling devices and the outcome request happen in every
        // case.
        if (isAssessmentStarted.get()) {
            EvvavelStateMachine.instance.forceFinish()
            EvvavelStateMachine.instance.setActionExecutor(null)
            val outputJson = EvvavelStateMachine.instance.composeAssessmentResultJson(false)

            // sends the final report
            viewModel.sendAssessmentFinalReport(outputJson)
        }

        // saves the states's records
        evvavelDataExecutor?.saveStateRecords()

        evvavelDeviceManager?.handleCancel()

        finishActivityWithResult()
    }

    private fun finishActivityWithResult() {
        // Finishing is indirect: the view model's outcome result reaches
        // onSymptomCheckerOutcomeResult, which sets the result and closes the screen.
        viewModel.getSymptomCheckerOutcomeResult()
    }

    override fun onStop() {
        super.onStop()
        // When the screen is left while running and not paused, speech is silenced; the recognizer
        // is stopped in every case.
        isAssessmentPaused.set(true)
        if (!isAvatarPaused && isAssessmentStarted.get()) {
            stopAvatarSpeechDownloadTimer()
            binding.avatarView.setHostVolume(0)
            binding.avatarView.stopAudio()
        }
        speechRecognizer.stop()
    }

    override fun onStart() {
        // On return, a running assessment restarts its current state, except for states that open
        // other screens. If the avatar loaded while stopped, the procedure starts now.
        super.onStart()
        isAssessmentPaused.set(false)
        if (isAssessmentStarted.get()) {
            if (!isAvatarPaused) {
                binding.avatarView.setHostVolume(10)
                val stateType = EvvavelStateMachine.instance.currentState.type
                when (stateType) {
                    // These states are not restarted
                    StateType.DOS_LOCATOR_WITH_MAP, StateType.PLUGGABLE_WIDGET, StateType.GOOGLE_AUTH_TOKEN -> {
                    }
                    else -> EvvavelStateMachine.instance.resetToBeginOfCurrentState()
                }
            }
        } else if (readyToLoadAssessment.get()) {
            EvvavelStateMachine.instance.startWithProcedureID(procedureId)
            isAssessmentStarted.set(true)
        }
    }

    private fun requestPermissionsForBluetoothDeviceUsageInAndroid11AndLower() {
        // Before Android 12, pairing needs fine location and storage. If both are held, success is
        // reported without a prompt.
        val isFineLocationGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isWriteStorageGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (isFineLocationGranted && isWriteStorageGranted) {
            EvvavelStateMachine.instance.receivedResult("__device_status", "success")
        } else {
            val request = permissionsBuilder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE).build()
            request.addListener(BluetoothPermissionsAndroid11Listener(request, this))
            request.send()
        }
    }

    private fun requestPermissionsForBluetoothDeviceUsageInAndroid12AndAbove() {
        // Android 12 and later also need the three Bluetooth runtime permissions; all five must be
        // held to skip the prompt.
        val isFineLocationGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val isWriteStorageGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val isBluetoothConnectGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        val isBluetoothScanGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        val isBluetoothAdvertiseGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
        if (isFineLocationGranted && isWriteStorageGranted && isBluetoothConnectGranted && isBluetoothScanGranted && isBluetoothAdvertiseGranted)
        {
            EvvavelStateMachine.instance.receivedResult("__device_status", "success")
        } else {
            val request = permissionsBuilder(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE).build()
            request.addListener(BluetoothPermissionsAndroid12Listener(request, this))
            request.send()
        }
    }

    internal fun checkResultsOfBluetoothPermissionsRequest(results: List<PermissionStatus>) {
        // The first matching branch wins: all granted reports success, and a denial reports
        // failure.
        when {
            results.allGranted() -> EvvavelStateMachine.instance.receivedResult("__device_status", "success")
            results.anyDenied() -> EvvavelStateMachine.instance.receivedResult("__device_status", "failure")
            results.anyPermanentlyDenied() || results.anyShouldShowRationale() -> showBluetoothPermissionsDialog()
        }
    }

    private fun showBluetoothPermissionsDialog() {
        val permissionsTitle = Localization.getString("PERMISSIONS")
        val openSettingsText = Localization.getString("OPEN_SETTINGS")
        val cancelText = Localization.getString("CANCEL")

        val builder = this.createAlertDialogBuilder(permissionsTitle,
            "These permissions are required in order to the device be able to pair with other devices using bluetooth. Both Location and Storage permissions are required. Please give this app access in App Settings > Permissions.")
        // The return from settings is checked in onActivityResult under
        // APP_SETTINGS_REQUEST_FOR_BT.
        builder.setPositiveButton(openSettingsText) { _, _ ->
            startAppSettingsActivityForResult(APP_SETTINGS_REQUEST_FOR_BT)
        }
        builder.setNegativeButton(cancelText) { _, _ -> }
        builder.setCancelable(true)
        builder.setOnCancelListener { }
        val alert = builder.show()
        Themes.stylizeDialogButtons(alert)
    }

    private fun startAppSettingsActivityForResult(requestCode: Int) {
        // Opens this app's own details page in the system settings.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        startActivityForResult(intent, requestCode)
    }

  // Connects the state machine to this screen through an ActionExecutor that handles every requested action
  private fun setupStateMachine() {
        // Empty or null user info is skipped.
        if (!TextUtils.isEmpty(userInfo))
          KeywordManager.setJsonForUserInfo(userInfo)
        KeywordManager.setDataExecutor(evvavelDataExecutor)
        EvvavelStateMachine.getInstance()
          .setActionExecutor(object: ActionExecutor() {
            // Only speech requests are delayed through this handler; see addAvatarSpeakText.
            private val debounceHandler = Handler(Looper.getMainLooper())

            override fun startCapture(captureType: String?, captureQuality: String?) {
              // Every capture request goes through the camera permission check first.
              checkCameraPermissionAndTakePicture()
            }

            override fun sendCaptureDataToServer(fileName: String?) {
              // The file's bytes are stored under its base name; a null or empty name stores
              // nothing.
              if (!fileName.isNullOrEmpty()) viewModel.storeAudioBinary(File(fileName).name, File(fileName).readBytes())
            }

            override fun addPluggabbleWidget(withData: String?) {
              binding.pluggableWidgetControl.open(withData ?: "", EvvavelStateMachine.getInstance())
            }

            override fun removePluggableWidget() {
              binding.pluggableWidgetControl.close()
            }

            override fun devicePrepare(deviceModel: String, deviceType: String, preparationsType: String) {
              // Each device call needs a non-null manager that accepts the model and type through
              // addDevice. Otherwise a failure result is reported and the manager is never called.
              // Every call reports under __device_status.
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "PREPARE_NOT_COMPATIBLE")
              } else {
                evvavelDeviceManager?.devicePrepare(deviceModel, deviceType, preparationsType)
              }
            }

            override fun removeDeviceAwait() {
              binding.deviceWaitingLayout.root.visibility = View.GONE
            }

            @SuppressLint("MissingPermission")
            override fun deviceScan(deviceModel: String, deviceType: String, cancelText: String, timeout: Int, progressImageUrl: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "SCAN_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                showDeviceWaitingUI(cancelText, progressImageUrl)
                evvavelDeviceManager?.deviceScan(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun devicePair(deviceModel: String, deviceType: String, cancelText: String, timeout: Int, progressImageUrl: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                showDeviceWaitingUI(cancelText, progressImageUrl)
                evvavelDeviceManager?.devicePair(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun deviceStart(deviceModel: String, deviceType: String, cancelText: String, timeout: Int, progressImageUrl: String?) {
              // Start and reset show no waiting panel.
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                evvavelDeviceManager?.deviceStart(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun deviceRead(deviceModel: String, deviceType: String, cancelText: String, timeout: Int, progressImageUrl: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                showDeviceWaitingUI(cancelText, progressImageUrl)
                evvavelDeviceManager?.deviceRead(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun deviceReset(deviceModel: String, deviceType: String) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("__device_status", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                evvavelDeviceManager?.deviceReset(deviceModel, deviceType)
              }
            }

            override fun requestBluetoothPermissions() {
              // A device without Bluetooth has no adapter: the state takes its failure branch.
              val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                ?: return EvvavelStateMachine.getInstance().receivedResult("__device_status", "failure")
              // When the adapter is off, Android 12+ without the connect permission is prompted
              // first, and then the system enable dialog opens. Its answer is handled under
              // REQUEST_ENABLE_BT.
              if (!bluetoothAdapter.isEnabled) {
                // SDK 31 is Android 12, where the Bluetooth runtime permissions first exist.
                if (Build.VERSION.SDK_INT >= 31 &&
                  ActivityCompat.checkSelfPermission(this@EvvavelActivity, Manifest.permission.BLUETOOTH_CONNECT)
                  != PackageManager.PERMISSION_GRANTED
                ) {
                  requestPermissionsForBluetoothDeviceUsageInAndroid12AndAbove()
                }
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(intent, REQUEST_ENABLE_BT)
              } else {
                // bluetooth adapter is enabled
                if (Build.VERSION.SDK_INT >= 31) {
                  requestPermissionsForBluetoothDeviceUsageInAndroid12AndAbove()
                } else {
                  requestPermissionsForBluetoothDeviceUsageInAndroid11AndLower()
                }
              }
            }

            override fun addContentLibrary(buttonLabels: ArrayList<String>?, urlParamsJson: String?) {

              // The content library is acknowledged straight away as finished.
              EvvavelStateMachine.getInstance().receivedResult("__content_library_finish", "success")
            }

            override fun addButtons(buttonLabels: ArrayList<String>) {
              Timber.d("%s : addButtons : %s", TAG, buttonLabels.toTypedArray().contentToString())
              // The labels double as recognizer hints, so a spoken label can match a button.
              phrases = buttonLabels
              initRecyclerViewForButtonState(buttonLabels)
              loadingInProgress(false)
            }

            override fun addSpinner(spinnerValues: ArrayList<String>) {
              Timber.d("%s : addSpinner : %s", TAG, spinnerValues.toTypedArray().contentToString())
              phrases = spinnerValues
              initRecyclerViewForSpinnerState(spinnerValues)
              loadingInProgress(false)
            }

            override fun addSpinnerMultiselect(spinnerValues: ArrayList<String>, exclusiveRows: ArrayList<Int>) {
              Timber.d("%s : addSpinnerMultiselect : %s", TAG, spinnerValues.toTypedArray().contentToString())
              phrases = spinnerValues
              initRecyclerViewForSpinnerMultiselectState(spinnerValues, exclusiveRows)
              loadingInProgress(false)
            }

            override fun didSelectItemAtIndexOnVoiceSelection(index: Int) {
              Timber.d("%s : %s", TAG, "didSelectItemAtIndexOnVoiceSelection : $index")
              val stateType = EvvavelStateMachine.getInstance().currentState.type
              // Index -1, a selection still in its highlight, and free-voice states are ignored.
              // The item index becomes a list position by adding the header count: with one image
              // header, index 2 is position 3.
              if (index != -1 && !itemInPressedStateByVoice && stateType != StateType.VOICE_SELECT && stateType != StateType.SPEECH_INPUT) {
                stopRecognition()
                //getting the value that needs to be set as user response
                val currentAdapter = currentStateAdapter
                var requiredValue = ""
                var headerIndex = index
                when (currentAdapter) {
                  is ButtonStateAdapter -> {
                    requiredValue = currentAdapter.getItemData(index)
                    headerIndex += currentAdapter.headersSize
                  }
                  is SpinnerStateAdapter -> {
                    requiredValue = currentAdapter.getItemData(index)
                    headerIndex += currentAdapter.getHeadersSize()
                  }
                }

                //getting the view that needs to be selected
                val layoutManager = currentLayoutManager
                val currentView = layoutManager?.findViewByPosition(headerIndex)
                if (currentView != null)
                  currentView.isPressed = true
                itemInPressedStateByVoice = true
                val handler = Handler(mainLooper)
                // The row stays pressed for 150 ms. Then the lists hide and the answer moves up,
                // and only after that animation does the state machine receive the selection.
                handler.postDelayed({
                  if (currentView != null)
                    currentView.isPressed = false
                  itemInPressedStateByVoice = false
                  binding.recyclerView.visibility = View.GONE
                  binding.alternativeRecyclerView.visibility = View.GONE
                  binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
                  binding.previousAnswerContainer.visibility = View.INVISIBLE
                  hideScrollHint()
                  moveAvatarTextAndAnswerUp(requiredValue) {
                    EvvavelStateMachine.getInstance().didSelectItemAtIndex(index)
                  }
                }, VOICE_SELECTION_HIGHLIGHT_TIME)
              }
            }

            override fun stopPlayingVideo() {

            }

            override fun addDisplayText(text: String) {
              loadingInProgress(false)
              binding.previousAnswerContainer.visibility = View.VISIBLE
              // A back navigation in progress is completed once the previous state's prompt
              // arrives.
              if (transitionToPrevious) {
                transitionToPrevious = false
                returnToPreviousState()
              }
              // An empty prompt is acknowledged at once and leaves the current text on screen.
              if (TextUtils.isEmpty(text)) {
                EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")
                return
              }

              sendAssessmentInterimReport(false)
              stopMuteModeDisplayTextTimer()
              // Setting x to the screen width places the text just off screen to the right;
              // animating translationX to 0 slides it back to its layout position after 200 ms.
              binding.avatarSpeakText.x = ScreenUtils.screenWidth.toFloat()
              binding.avatarSpeakText.visibility = View.VISIBLE
              binding.avatarSpeakText.htmlText = text
              binding.avatarSpeakText.postDelayed({
                binding.avatarSpeakText.animate().translationX(0f)
                  .setDuration(250L).start()
                EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")
                // Muted, only skip states advance on the reading timer. With sound on, the
                // previous-answer panel is hidden again.
                if(isMuteMode) {
                  if(isSkipState())
                    startMuteModeDisplayTextTimer()
                }
                else {
                  binding.previousAnswerContainer.visibility = View.INVISIBLE
                  binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
                }
              }, HTML_PREPARATION_TIME)
            }

            override fun removeDisplayText() {
              Timber.d("%s : %s", TAG, "removeDisplayText")
            }

            override fun addAvatarSpeakText(text: String) {
              // Clearing the path first drops cache callbacks for any earlier line.
              currentTTSPath = ""

              // Repeating the last non-empty line is delayed 300 ms through the handler; a new
              // line is spoken at once.
              if(text == lastAvatarSpeechText && text.isNotEmpty() && lastAvatarSpeechText.isNotEmpty()) {
                debounceHandler.postDelayed({
                  speakText(text)
                }, 300)
              } else {
                speakText(text)
              }

              lastAvatarSpeechText = text
            }

            private fun speakText(text: String) {
              // Blank text, or mute in a non-skip state, counts as spoken at once. In a muted skip
              // state nothing is reported here, because the reading timer reports it.
              if (TextUtils.isEmpty(text.trim { it <= ' ' }) ||
                (isMuteMode && !isSkipState())
              ) {
                EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "success")
              } else if (!isMuteMode) {
                avatarSayText(text)
                loadingInProgress(false)
              }
            }

            override fun stopAvatarSpeaking() {
              Timber.d("%s : %s", TAG, "stopAvatarSpeaking")
            }

            override fun addTextInputField(defaultText: String, inputType: String) {
              Timber.d("%s : addTextInputField : %s : %s", TAG, defaultText, inputType)
              loadingInProgress(false)
              // setting the inputs

              when (inputType) {
                "PhoneNumber" -> {
                  binding.inputTextField.inputType = InputType.TYPE_CLASS_PHONE
                }
                "Email" -> {
                  binding.inputTextField.inputType =
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
                }
                "PostCode" -> {
                  binding.inputTextField.inputType = InputType.TYPE_CLASS_TEXT
                }
              }

              binding.inputTextField.setText(defaultText)
              animateInputControls(
                binding.inputTextPanel,
                { binding.inputTextField.requestFocus() }
              )
            }

            override fun removeTextInputField() {
              Timber.d("%s : %s", TAG, "removeTextInputField")

            }

            override fun onTextFieldValidationError(errorMessage: String) {
              Timber.d("%s : %s", TAG, "Unsupported callback onTextFieldValidationError")
            }

            override fun didReceiveDiagnosisData(assetID: String, urgency: String) {
              Timber.d("%s : %s", TAG, "Unsupported callback didReceiveDiagnosisData")
            }

            override fun openSpeechInputStream(matchList: ArrayList<String>) {
              loadingInProgress(false)
              phrases = matchList
              binding.inputVoicePanel.clearText()

              val permissionStatus = ActivityCompat
                .checkSelfPermission(this@EvvavelActivity, Manifest.permission.RECORD_AUDIO)

              // Mute mode or a missing microphone permission gives keyboard-only input. Otherwise
              // listening starts and the keyboard stays available as a switch.
              if (isMuteMode ||  permissionStatus != PackageManager.PERMISSION_GRANTED) {
                binding.inputVoicePanel.hideInputTypeButtons()
                binding.inputVoicePanel.inputType = VoiceTextInputControl.InputType.Keyboard
                animateInputControls(
                  binding.inputVoicePanel,
                  { binding.inputVoicePanel.requestFocus() }
                )
              } else {
                startRecognition()
                binding.inputVoicePanel.showKeyboardButton()
                binding.inputVoicePanel.inputType = VoiceTextInputControl.InputType.Microphone
                animateInputControls(binding.inputVoicePanel)
              }
            }

            override fun closeSpeechInputStream() {
              Timber.d("%s : %s", TAG, "closeSpeechInputStream")
              // Emptying the hints stops later recognitions from matching this state's phrases.
              phrases = ArrayList()
              stopRecognition()
              KeyboardUtils.hideKeyboard(this@EvvavelActivity)
              binding.inputVoicePanel.visibility = View.GONE
            }

            override fun openNHSViewer(symptom: String, section: String) {
              // The URL is a fixed base plus symptom and section joined by slashes.
              val url =
                "http://selfcare.example/self-care/" + symptom + "/" + section
              WebViewActivity.startForResult(this@EvvavelActivity, url, "", true)
            }

            override fun openWebView(url: String, transparency: Float) {
              // Plain substring checks, tested in order: a URL containing both ".pdf" and ".mp4"
              // opens in the PDF viewer.
              if (url.contains(".pdf")) {
                PdfViewActivity.startForResult(this@EvvavelActivity, url)
              } else if (url.contains(".mp4")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "video/*")
                startActivityForResult(intent, VIDEO_VIEW_ACTIVITY)
              } else {
                WebViewActivity.startForResult(this@EvvavelActivity, url, "", true)
              }
            }

            override fun askServerForDynamicState(params: ArrayList<String>) {
              viewModel.getDynamicState(params)
            }

            override fun doDynamicState() {
              EvvavelStateMachine.getInstance().receivedResult("__server_response", "success")
            }

            override fun invokeCallback(params: HashMap<String, String>) {
              Timber.d("%s : %s", TAG, "Unsupported callback invokeCallback")
            }

            @SuppressLint("MissingPermission")
            override fun requestForInnerConversation(conversationID: String) {
              viewModel.requestForInnerConversation(conversationID)
            }

            override fun readHealthData(params: ArrayList<HashMap<String, String>>?) {
              Timber.d("%s : %s", TAG, "Unsupported callback readHealthData")
            }

            override fun requestGoogleAuthToken() {
              signInGoogleAccount()
            }

            override fun getCurrentLocation() {
              Timber.d("%s : %s", TAG, "Unsupported callback getCurrentLocation")
            }

            override fun showDosLocatorWithMap() {
              // Runs after DOS_LOCATOR_DELAY. Without a service finder manager, success is
              // reported at once; otherwise the result comes back through SERVICE_FINDER_ACTIVITY.
              val handler = Handler(mainLooper)
              handler.postDelayed({
                if (LibUtils.serviceFinderManager != null)
                  LibUtils.serviceFinderManager.startServiceFinderActivity(
                    this@EvvavelActivity,
                    SERVICE_FINDER_ACTIVITY
                  )
                else EvvavelStateMachine.getInstance().receivedResult("__dos_locator_with_map_result", "success")
              }, DOS_LOCATOR_DELAY)
            }

            override fun addCalendar() {
              // set current date as default date
              val calendar = Calendar.getInstance()
              val year = calendar[Calendar.YEAR]
              val month = calendar[Calendar.MONTH]
              val day = calendar[Calendar.DAY_OF_MONTH]
              // Each date state opens on today's date, not on the last date picked.
              binding.inputDatePicker.updateDate(year, month, day)
              animateInputControls(binding.inputDatePanel)
            }

            override fun removeCalendar() {
              binding.inputDatePanel.visibility = View.GONE
            }

            @SuppressLint("MissingPermission")
            override fun makePhoneCall(phoneNumber: String) {
              // Devices without telephony get an information dialog showing the number instead.
              // ACTION_DIAL only opens the dialer with the number filled in. A call not made is
              // reported as a failure.
              if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                val builder = this@EvvavelActivity.createAlertDialogBuilder(
                  "Phone call",
                  "Make call $phoneNumber ?"
                )
                builder.setPositiveButton(Localization.getString("YES")) { _, _ ->
                  tryAskPermissionAndMakeCall(phoneNumber)
                }
                // Cancelling the dialog fires the cancel listener, so "No" also reports failure.
                builder.setNegativeButton(Localization.getString("NO")) { dialog, _ ->
                  dialog.cancel()
                }
                builder.setCancelable(true)
                builder.setOnCancelListener { EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "failure") }
                val dialog = builder.show()
                Themes.stylizeDialogButtons(dialog)
              } else this@EvvavelActivity.showSingleButtonDialog(
                "Phone call",
                "This device cannot make calls. Please call $phoneNumber",
                Localization.getString("OK")
              ) { EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "failure") }
            }

            override fun showRateDialog(params: HashMap<String?, String?>?) {
              // Null params, or reviews turned off, answer APPREVIEW_LATER at once. Empty title or
              // message fall back to localized text. The rate button opens the store listing and
              // sends no result here.
              if (params == null) EvvavelStateMachine.getInstance()
                .receivedResult("__rate_dialog_result", "APPREVIEW_LATER") else {
                if (LibUtils.readShowAppReview()) {
                  var title = params["ReviewTitle"]
                  if (title == null) title = ""
                  if (TextUtils.isEmpty(title)) title = Localization.getString("RATE_OUR_APP")
                  var message = params["ReviewMessage"]
                  if (message == null) message = ""
                  if (TextUtils.isEmpty(message)) message =
                    Localization.getString("IF_YOU_ARE_ENJOYING_OUR_APP")
                  val negativeText = Localization.getString("NO_THANKS")
                  val positiveText = Localization.getString("RATE_NOW")
                  val builder = this@EvvavelActivity.createAlertDialogBuilder(title, message)
                  builder.setPositiveButton(positiveText) { _, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                  }
                  builder.setNegativeButton(negativeText) { _, _ ->
                    EvvavelStateMachine.getInstance()
                      .receivedResult("__rate_dialog_result", "APPREVIEW_LATER")
                  }
                  builder.setCancelable(false)
                  val dialog = builder.show()
                  Themes.stylizeDialogButtons(dialog)
                } else {
                  EvvavelStateMachine.getInstance()
                    .receivedResult("__rate_dialog_result", "APPREVIEW_LATER")
                }
              }
            }

            override fun doInterimSave() {
              sendAssessmentInterimReport(true)
            }

            override fun doContentLibrarySave(userJson: String?) {

            }

            override fun removeContentLibrary() {

            }

            override fun showImage(imageUrl: String) {
              stateImageUrl = imageUrl
              // The loaded flag resets on each new image.
              stateImageLoaded = false

              if(stateImageUrl.isNotEmpty()) {
                // stylize loading indicator
                Themes.stylizeCircularProgressBar(binding.roundedCornersImage.progressIndicator)

                binding.roundedCornersImage.root.visibility = View.VISIBLE
                val localImage =
                  getDrawable(R.drawable.image_not_available)?.apply {
                    setTint(Themes.primaryColor)
                  }


                val picassoImage = Picasso.get().load(stateImageUrl)
                localImage?.let { picassoImage.error(localImage) }
                picassoImage.fit().centerInside().into(binding.roundedCornersImage.imageView, object : Callback {
                  override fun onSuccess() {
                    stateImageLoaded = true
                    binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                  }

                  override fun onError(e: Exception?) {
                    binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                  }
                })
              }
              // Display success is reported at once, without waiting for the image to load.
              EvvavelStateMachine.getInstance()
                .receivedResult("__image_display", "success")
            }

            override fun removeImage() {
              binding.roundedCornersImage.root.visibility = View.GONE
              binding.roundedCornersImage.imageView.setImageResource(android.R.color.transparent)
              hideScrollHint()
              stateImageUrl = ""
            }

            override fun playVideo(videoUrl: String) {
              EvvavelStateMachine.getInstance()
                .receivedResult("__video_display", "success")
            }

            override fun updateProgressBar(progress: Float) {
              Timber.d("%s : %s", TAG, "Unsupported callback updateProgressBar")
            }

            override fun updateLiveTranscript(
              liveTranscript: String,
              match: String,
              matchedWords: ArrayList<String>
            ) {
              Timber.d("%s : %s", TAG, "Unsupported callback updateLiveTranscript")
            }

            override fun setAvatarType(
              avatarID: Int,
              voiceID: Int,
              languageID: Int,
              voiceEngine: Int
            ) {
              // The voice is always updated. A different avatar id starts a load, and its result
              // is sent from onAvatarLoaded; the same id is answered at once with an empty result.
              AvatarSettings.setAvatarVoice(
                voiceEngine.toString(),
                languageID.toString(),
                voiceID.toString()
              )
              if (this@EvvavelActivity.avatarId != avatarID) {
                this@EvvavelActivity.avatarId = avatarID
                runOnUiThread {
                  avatarIsChanging = true
                  binding.avatarView.loadAvatarByUrl(AvatarSettings.getUrlById(this@EvvavelActivity.avatarId))
                }
              } else {
                EvvavelStateMachine.getInstance().receivedResult(HashMap<String, String>())
              }
            }

            override fun setAvatarSize(avatarSize: String) {
              // The size request is answered with an empty result; the size itself comes from
              // switchAvatarMode.
              EvvavelStateMachine.getInstance().receivedResult(HashMap<String, String>())
            }

            override fun showModalAlert(buttonLabels: ArrayList<String>, message: String) {
              Timber.d("%s : %s", TAG, "Unsupported callback showModalAlert")
            }

            override fun removeButtons() {
              Timber.d("%s : %s", TAG, "removeButtons")
              binding.recyclerView.visibility = View.GONE
              binding.alternativeRecyclerView.visibility = View.GONE
              phrases = ArrayList()
              hideScrollHint()
              stopRecognition()
            }

            override fun removeSpinner() {
              Timber.d("%s : %s", TAG, "removeSpinner")
              binding.recyclerView.visibility = View.GONE
              binding.alternativeRecyclerView.visibility = View.GONE
              binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
              phrases = ArrayList()
              hideScrollHint()
              stopRecognition()
            }

            override fun sendAudioDataToServer(fileName: String?) {
              // Sends the recognizer's recorded audio under the given name; it needs both a name
              // and audio.
              val audioData = speechRecognizer.audioData
              if (!fileName.isNullOrEmpty() && audioData != null) {
                viewModel.storeAudioBinary(fileName, audioData)
              }
            }

            override fun didReceiveErrorInStateMachine(
              errorType: StateMachineErrorType,
              methodName: String,
              errorMessage: String
            ) {
              Timber.d(
                "%s : %s : %s : %s",
                TAG,
                "Unsupported callback didReceiveErrorInStateMachine",
                methodName,
                errorMessage
              )
            }

            override fun saveFinalAssessmentResults(jsonString: String) {
              viewModel.sendAssessmentFinalReport(jsonString)
            }

            override fun finishAssessment() {
              // Records are saved and devices cancelled before the outcome request. The final
              // report itself comes through saveFinalAssessmentResults.
              evvavelDataExecutor?.saveStateRecords()
              evvavelDeviceManager?.handleCancel()
              finishActivityWithResult()
            }
          })
      }

    // Google sign in functions
    private fun getGoogleFitServerClientId(): String {
        return getString(R.string.google_fit_server_client_id)
    }

    private fun getGoogleFitServerClientSecret(): String {
        return getString(R.string.google_fit_server_client_secret)
    }

    private fun signInGoogleAccount() {
        // Signing out first makes the account picker appear on every request. The server auth code
        // is what is later exchanged for an access token.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(
                Scope(FITNESS_ACTIVITY_READ),
                Scope(FITNESS_HEART_RATE_READ),
                Scope(FITNESS_BLOOD_PRESSURE_READ),
                Scope(FITNESS_BODY_TEMPERATURE_READ),
                Scope(FITNESS_BLOOD_GLUCOSE_READ),
                Scope(FITNESS_BODY_READ),
                Scope(FITNESS_OXYGEN_SATURATION_READ),
                Scope(FITNESS_FITNESS_SLEEP_READ)
            )
            .requestServerAuthCode(getGoogleFitServerClientId())
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)
        googleSignInClient.signOut().addOnCompleteListener { _ ->
            val signInIntent: Intent = googleSignInClient.signInIntent
            signInLauncher.launch(signInIntent)
        }
    }

    private fun onGoogleSignInComplete(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            val serverAuthCode = account.serverAuthCode ?: ""
            // An account without a server auth code counts as failure, as does any exception from
            // getResult.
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
        // The exchange runs on the IO dispatcher. A failure leaves tokenResponse null, and
        // handleGoogleTokenResponse receives it on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val httpTransport = Utils.getDefaultTransport()
            val jsonFactory = Utils.getDefaultJsonFactory()

            var tokenResponse: GoogleTokenResponse? = null
            try {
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
                handleGoogleTokenResponse(this@EvvavelActivity, tokenResponse)
            }
        }
    }

    /**
     * Both the status and the token are sent in one result.
     */
    fun sendGoogleAuthTokenSuccessResult(accessToken: String) {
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
            // Early errors are ignored. After loading, an error clears the speech file cache,
            // cancels the watchdog and shows the failure dialog.
            if (!isAvatarLoaded.get()) // Ignore any error until the Avatar is loaded.
                return@onAvatarError

            urlFileCache!!.deleteCache()
            stopAvatarSpeechDownloadTimer()
            showAvatarFailedDialog()
        }

        binding.avatarView.onPageLoaded {
            // The avatar id extra wins, then the state machine's avatar code, then the default;
            // ids of 0 or less count as unset.
            val avatarUrl = when {
                avatarId > 0 -> AvatarSettings.getUrlById(avatarId)
                EvvavelStateMachine.getInstance().avatarCode > 0 ->
                    AvatarSettings.getUrlById(EvvavelStateMachine.getInstance().avatarCode)
                else -> AvatarSettings.getDefaultAvatarUrl()
            }

            // For dynamic avatar loading
            binding.avatarView.loadAvatarByUrl(avatarUrl)
        }

        binding.avatarView.onAvatarLoadedError(FinishActivityAnimatedAction(this))

        binding.avatarView.onAvatarLoaded {
            isAvatarLoaded.set(true)

            // Answers the request left open by setAvatarType.
            if (avatarIsChanging) {
                avatarIsChanging = false

                // Notify state machine that request result is returned
                EvvavelStateMachine.getInstance().receivedResult(HashMap())
            }

            binding.avatarViewWhiteOverlay.visibility = View.GONE
            binding.conversationMenu.show(isMuteMode, getMuteModeMenuPosition())
            // A load finishing in the background only marks the assessment as ready, and onStart
            // starts it. In the foreground, volume is restored and the procedure starts once.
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
            // Speech starting cancels the watchdog, so the failure dialog only appears for a
            // download or start that stalls.
            stopAvatarSpeechDownloadTimer()
        }

        binding.avatarView.onSpeechFinished {
            val audioPermission = ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            )

            // Listening resumes after speech only with sound on, a started assessment and the
            // microphone permission. The spoken status is reported in every case.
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
                                val handler = Handler(mainLooper)
                                // Posted, so the keyboard opens after the current frame.
                                handler.post {
                                    binding.inputVoicePanel.showKeyboard()
                                }
                            }
                            else -> {}
                        }
                    }
                }
            }

            EvvavelStateMachine.getInstance().receivedResult("__avatar_spoken_status", "success")
        }

        binding.avatarView.onAvatarPauseRequired {
            // Pausing stops the audio, and the overlay then waits for a tap.
            pauseAvatarSpeech()

            // Show overlay.
            showPauseOverlay()
        }

        // Load the avatar
        isAvatarLoaded.set(false)
        // isAvatarLoaded is reset just before start, so errors during this load are ignored.
        binding.avatarView.start()
    }

    private fun sendAssessmentInterimReport(calledByAssessment: Boolean) {
        // The interim report uses the same JSON as the final one.
        val json = EvvavelStateMachine.getInstance().composeAssessmentResultJson(false)
        viewModel.sendAssessmentInterimReport(json, calledByAssessment)
    }

    // API functions
    fun goPreviousState() {
        // Back is ignored while loading, when disabled, or while a back transition is still in
        // progress.
        if (loadingProgressFlag.get() || disableBackButton || transitionToPrevious) {
            return
        }

        transitionToPrevious = true
        binding.inputTextField.setText("")
        binding.inputVoicePanel.clearText()
        // Fields are cleared first, so the previous state opens empty.
        EvvavelStateMachine.getInstance().goPreviousState()
    }

    // Other functions
    @Synchronized
    private fun loadingInProgress(status: Boolean) {
        // Synchronized, so the flag and the bar change together even when called from several
        // threads.
        if (status) {
            binding.progressBar.visibility = View.VISIBLE
            binding.progressBar.startHeartBeatAnimation()
        } else {
            binding.progressBar.visibility = View.INVISIBLE
            binding.progressBar.stopAllAnimations()
        }
        loadingProgressFlag.set(status)
    }

    // region PREVIOUS ANSWER METHODS
    private fun returnToPreviousState() {
        // Muted, the previous answer is refilled for the earlier state; with sound on, the panel
        // is hidden.
        if (isMuteMode) {
            fillPrevQuestionAndResponse()
        } else {
            binding.previousAnswerContainer.visibility = View.INVISIBLE
        }
        phrases = arrayListOf()
        // All state-specific controls are closed, so none of them outlives the state being left.
        evvavelDeviceManager?.handleCancel()

        binding.inputTextPanel.visibility = View.GONE
        binding.inputVoicePanel.visibility = View.GONE
        binding.inputDatePanel.visibility = View.GONE
        binding.pluggableWidgetControl.close()
        KeyboardUtils.hideKeyboard(this)
    }

    private fun fillPrevQuestionAndResponse() {

        val prevState = EvvavelStateMachine.getInstance().getPreviousStateWithAvatarText()

        var prevQuestion = ""
        // The text chat prompt is preferred; the spoken text is used only when the prompt is
        // empty.
        if (prevState.textChatPrompt.length > 0) {
            prevQuestion = prevState.textChatPrompt
        } else {
            prevQuestion = prevState.avatarSpeechText
        }

        // hide and exit if prev question is blank
        if (TextUtils.isEmpty(prevQuestion)) {
            binding.previousAnswerAvatarSpeakText.visibility = View.INVISIBLE
            binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
        } else {

            // show question
            val prevResponse = EvvavelStateMachine.getInstance().getPreviousResponse()
            // Key expressions in the question are resolved through KeywordManager before it is
            // shown.
            val question = KeywordManager.parseKeyExpression(prevQuestion)
            binding.previousAnswerAvatarSpeakText.visibility = View.VISIBLE
            binding.previousAnswerAvatarSpeakText.fromHtml(question)

            // show response, hide responsecontainer if response is blank
            if (TextUtils.isEmpty(prevResponse)) {
                binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
            } else {
                binding.previousAnswerButtonContainer.visibility = View.VISIBLE
                binding.previousAnswerButton.text = parseAnswerText(prevResponse)
            }

            // keep the panel hidden until it has been laid out and positioned
            binding.previousAnswerContainer.visibility = View.INVISIBLE

            // Two nested posts let both views lay out before their heights are read for the
            // offset.
            binding.previousAnswerAvatarSpeakText.post {
                binding.previousAnswerContainer.post {

                    // dynamic sizing based on amount of text in avatar say component
                    val totalHeight =
                        binding.previousAnswerAvatarSpeakText.height + binding.previousAnswerButton.height
                    // Example: text 120 px and button 80 px give a translation of 50.
                    binding.previousAnswerContainer.translationY = (TOP_POSITION_OF_PREVIOUS_ANSWER - totalHeight).toFloat()

                    binding.previousAnswerContainer.alpha = 0f
                    binding.previousAnswerContainer.visibility = View.VISIBLE
                    binding.previousAnswerContainer.animate().alpha(1f).setDuration(250)
                        .withEndAction {
                            // The panel becomes clickable only after the fade ends.
                            binding.previousAnswerContainer.isClickable = true
                        }.withLayer()
                        .start()
                }
            }
        }
    }
    // endregion

    fun avatarSayText(textToSay: String) {
        // The current state's texts, fetched with argument 2, are cached in the background after
        // the requested line.
        val stateID = EvvavelStateMachine.getInstance().getCurrentState().stateID;
        val texts = EvvavelStateMachine.getInstance().getAssessment()
            .getAvatarSpeechTexts(stateID, 2)
        // The path is computed and stored before caching starts, so the callback can tell whether
        // it is still the line wanted.
        val textToSayFilePath = urlFileCache!!.getTTSFilePath(
            AvatarSettings.engineId,
            AvatarSettings.languageId, AvatarSettings.voiceId, textToSay
        )
        this.currentTTSPath = textToSayFilePath
        urlFileCache!!.cacheFile(
            AvatarSettings.engineId, AvatarSettings.languageId,
            AvatarSettings.voiceId, textToSay,
            object : URLFileCache.IFileCacheCallBack {
                override fun onCacheSuccess(filePath: String) {
                    // A file for an older line is dropped.
                    if (this@EvvavelActivity.currentTTSPath != filePath) {
                        return
                    }
                    this@EvvavelActivity.runOnUiThread {
                        binding.avatarView.sayByUrl(
                            filePath
                        )
                    }
                }

                // A failed download counts as spoken, so the conversation continues without audio.
                override fun onCacheFail() {
                    this@EvvavelActivity.runOnUiThread {
                        EvvavelStateMachine.getInstance().receivedResult(
                            "__avatar_spoken_status",
                            "success"
                        )
                    }
                }
            })
        // The watchdog starts with each new line.
        startAvatarSpeechDownloadTimer()
        urlFileCache!!.cachingFiles(
            AvatarSettings.engineId,
            AvatarSettings.languageId, AvatarSettings.voiceId, texts
        )
    }
    
    // region ActivityResults and Validations
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The current state type decides which result key, if any, a returning screen reports.
        val currentState = EvvavelStateMachine.getInstance().getCurrentState()
        val type = currentState?.type

        when (requestCode) {
            // A web view return counts only in the matching state types; other states get no
            // result.
            WebViewActivity.WEB_VIEW_ACTIVITY_ASK -> {
                if (type == StateType.NHS_CHOICES) {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__nhs_viewer_result",
                        "success"
                    )
                } else if (type == StateType.LINK_BUTTON || type == StateType.SKIP_LINK) {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__web_view_result",
                        "success"
                    )
                }
            }
            PdfViewActivity.PDF_VIEW_ACTIVITY -> {
                if (type == StateType.LINK_BUTTON || type == StateType.SKIP_LINK) {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__web_view_result",
                        "success"
                    )
                }
            }
            SERVICE_FINDER_ACTIVITY -> {
                EvvavelStateMachine.getInstance().receivedResult(
                    "__dos_locator_with_map_result",
                    "success"
                )
            }
            // Once the adapter is on, the permissions for the running Android version are checked;
            // refusing to turn it on reports failure.
            REQUEST_ENABLE_BT -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        requestPermissionsForBluetoothDeviceUsageInAndroid12AndAbove()
                    } else {
                        requestPermissionsForBluetoothDeviceUsageInAndroid11AndLower()
                    }
                } else {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__device_status",
                        "failure"
                    )
                }
            }
            APP_SETTINGS_REQUEST_FOR_BT -> {
                // After the settings screen only location and storage are checked, on every
                // Android version.
                var accessFineLocationGranted =
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                var writeExternalStorageGranted = ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

                if (accessFineLocationGranted == PackageManager.PERMISSION_GRANTED && writeExternalStorageGranted == PackageManager.PERMISSION_GRANTED) {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__device_status",
                        "success"
                    )
                } else {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__device_status",
                        "failure"
                    )
                }
            }
            APP_SETTINGS_REQUEST_FOR_CAM -> {
                // Coming back from the camera settings runs the whole check again.
                checkCameraPermissionAndTakePicture()
            }
            VIDEO_VIEW_ACTIVITY -> {
                if (type == StateType.LINK_BUTTON || type == StateType.SKIP_LINK) {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__web_view_result",
                        "success"
                    )
                }
            }
            IMAGE_CAPTURE_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    imageCaptureSucceeded()
                } else {
                    //Response cancelled
                    imageCaptureFailed()
                }
            }
        }
    }

    private fun checkCameraPermissionAndTakePicture() {
        var cameraPermissionGranted =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // A refused camera permission opens the settings dialog, whose cancel paths report capture
        // failure.
        if (cameraPermissionGranted == PackageManager.PERMISSION_GRANTED) {
            takePicture()
        } else {
            // prompt for camera permission
            val permissionRequest = permissionsBuilder(Manifest.permission.CAMERA).build()
            permissionRequest.send { result ->
                if (result.allGranted()) {
                    takePicture()
                } else {
                    showCameraPermissionsDialog()
                }
            }
        }
    }

    internal fun showCameraPermissionsDialog() {
        val title = Localization.getString("PERMISSIONS")
        val description =
            "Camera is turned off. Please give this app access in App Settings > Permissions."
        val btnSettings = Localization.getString("OPEN_SETTINGS")
        val btnCancel = Localization.getString("CANCEL")
        val dialogBuilder = createAlertDialogBuilder(title, description)
        dialogBuilder.setPositiveButton(btnSettings) { _, _ ->
            startAppSettingsActivityForResult(
                APP_SETTINGS_REQUEST_FOR_CAM
            )
        }
        dialogBuilder.setNegativeButton(btnCancel) { _, _ ->
            imageCaptureFailed()
        }
        dialogBuilder.setCancelable(true)
        dialogBuilder.setOnCancelListener {
            imageCaptureFailed()
        }
        val alertDialog = dialogBuilder.show()
        Themes.stylizeDialogButtons(alertDialog)
    }

    private fun imageCaptureSucceeded() {
        // The stored path is sent with success, or an empty string when it is null.
        EvvavelStateMachine.getInstance().receivedResult(
            "__capture_result" to "success",
            "__capture_data" to (currentPhotoPath ?: "")
        )
    }

    /** Image capture failed or was denied by camera permissions or was cancelled by user. */
    internal fun imageCaptureFailed() {
        // The path is cleared so a failed capture never reports a stale file.
        currentPhotoPath = null
        EvvavelStateMachine.getInstance().receivedResult(
            "__capture_result",
            "failure"
        )
    }

    internal fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        takePictureIntent.resolveActivity(packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                LibUtils.createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                imageCaptureFailed()
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                currentPhotoPath = it.absolutePath
                // getUriForFile throws IllegalArgumentException if no provider with this authority
                // covers the file.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    it
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST)
            }
        }
    }

    fun onInputTextClick(v: View?) {
        // Empty input shows the required-field dialog and refocuses the field.
        handleTextOrVoiceInput(
            binding.inputTextField.text.toString()
        ) {
            showSingleButtonDialog(
                Localization.getString("REQUIREDFIELDTITLE"),
                Localization.getString("REQUIREDFIELDMESSAGE"),
                Localization.getString("OK")
            ) {
                binding.inputTextField.requestFocus()
            }
        }
        // The field is cleared even when validation fails.
        binding.inputTextField.setText("")
    }
    
    internal fun onVoiceTextInputSendClick() {
        handleTextOrVoiceInput(
            binding.inputVoicePanel.text,
            fun() =
                showSingleButtonDialog(
                    Localization.getString("REQUIREDFIELDTITLE"),
                    Localization.getString("REQUIREDFIELDMESSAGE"),
                    Localization.getString("OK")
                ) {
                    binding.inputVoicePanel.requestFocus()
                }
        )
    }
    // endregion

    private fun handleTextOrVoiceInput(text: String, onValidationError: () -> Unit) {
        KeyboardUtils.hideKeyboard(this)
        // Ends are trimmed and whitespace runs collapse: "  a   b " becomes "a b"; input that is
        // all spaces fails validation.
        val trimmedText = text.trim { it <= ' ' }.replace(Regex("\\s{2,}"), " ")
        if (trimmedText.isEmpty()) {
            onValidationError()
            return
        }
        val stateType = EvvavelStateMachine.getInstance().currentState.type

        binding.inputTextPanel.visibility = GONE
        binding.inputVoicePanel.visibility = GONE
        binding.previousAnswerButtonContainer.visibility = INVISIBLE

        // Other state types send nothing, although the panels are already hidden.
        when (stateType) {
            StateType.TEXT_INPUT -> moveAvatarTextAndAnswerUp(trimmedText) {
                TextOrVoiceInputResultAction(trimmedText)()
            }
            StateType.SPEECH_INPUT, StateType.VOICE_SELECT -> {
                moveAvatarTextAndAnswerUp(trimmedText) {
                    if (isMuteMode) {
                        EvvavelStateMachine.getInstance().receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to trimmedText,
                            "__audio_data" to ""
                        )
                    } else {
                        // Audio is attached only for microphone input; typed answers send an empty
                        // name.
                        val audio = if (binding.inputVoicePanel.inputType == VoiceTextInputControl.InputType.Microphone) audioFilename else ""
                        EvvavelStateMachine.getInstance().receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to trimmedText,
                            "__audio_data" to audio
                        )
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Layout manager and adapter are created only when no button adapter is current; a run of
     * button states reuses them.
     */
    private fun initRecyclerViewForButtonState(itemsList: ArrayList<String>) {

        /** Create new layout manager and adapter unless a button adapter is already set
         */
        if (currentStateAdapter == null || currentStateAdapter !is ButtonStateAdapter) {

            FlexboxLayoutManager(this@EvvavelActivity).apply {
                flexDirection = FlexDirection.ROW
                flexWrap = FlexWrap.WRAP
                alignItems = AlignItems.CENTER
                justifyContent = JustifyContent.CENTER
            }.also { currentLayoutManager = it }

            binding.recyclerView.layoutManager = currentLayoutManager

            currentStateAdapter = ButtonStateAdapter(
                ButtonStateAdapter.ItemClickListener { position ->
                    onButtonOrSpinnerItemClick(position)
                }
            )
            binding.recyclerView.adapter = currentStateAdapter
        }

        currentLayoutManager?.scrollToPosition(0)

        with(currentStateAdapter as ButtonStateAdapter) {
            setData(itemsList)
            clearHeaders()
            // A state image moves into the list as a header, so it scrolls with the buttons.
            if (!stateImageUrl.isEmpty()) {
                binding.roundedCornersImage.root.visibility = GONE
                addImageHeaderItem(stateImageUrl)
            }
        }
        animateInputControls(binding.recyclerView)
    }

    private fun isContentFullyVisible(): Boolean {
        // True when neither the alternative list nor the main scroll view can scroll either way.
        val isRecyclerViewCantScrollUp = !binding.alternativeRecyclerView.canScrollVertically(-1)
        val isRecyclerViewCantScrollDown = !binding.alternativeRecyclerView.canScrollVertically(1)
        val isMainScrollViewCantScrollUp = !binding.mainScrollView.canScrollVertically(-1)
        val isMainScrollViewCantScrollDown = !binding.mainScrollView.canScrollVertically(1)

        return isRecyclerViewCantScrollUp &&
                isRecyclerViewCantScrollDown &&
                isMainScrollViewCantScrollUp &&
                isMainScrollViewCantScrollDown
    }

    private fun updateScrollHintVisibility() {
        // At the bottom means the alternative list cannot scroll down or, otherwise, the main
        // scroll offset equals content height minus viewport. Content 2400 and viewport 1400 make
        // scrollY 1000 the bottom.
        val isAtBottom = if (binding.alternativeRecyclerView.isVisible) {
            !binding.alternativeRecyclerView.canScrollVertically(1)
        } else {
            val child = binding.mainScrollView.getChildAt(0)
            binding.mainScrollView.scrollY == child.measuredHeight - binding.mainScrollView.measuredHeight
        }

        if (isAvatarPaused) {
            hideScrollHint()
            binding.multiselectContinueButtonContainer.root.visibility = INVISIBLE
        } else if (!isAtBottom && !scrollViewWasAtTheBottom) {

            binding.multiselectContinueButtonContainer.root.visibility = INVISIBLE
            val adapter = currentStateAdapter as? SpinnerMultiselectStateAdapter
            adapter?.setSubmitButtonVisibility(View.VISIBLE)

            showScrollHint()
        } else {
            hideScrollHint()
            scrollViewWasAtTheBottom = true

            val stateType = EvvavelStateMachine.getInstance().currentState.type
            // At the end of a multiselect list, the pinned Continue button replaces the in-list
            // submit.
            if (stateType == StateType.SPINNER_MULTI_SELECT_WITH_ID || stateType == StateType.SPINNER_MULTI_SELECT) {
                if (binding.recyclerView.isVisible) {
                    binding.multiselectContinueButtonContainer.root.visibility = VISIBLE
                    val adapter = currentStateAdapter as? SpinnerMultiselectStateAdapter
                    adapter?.setSubmitButtonVisibility(View.INVISIBLE)
                }
            }
        }
    }

    private fun showScrollHint() {
        // Does nothing when the hint already shows or when all content already fits.
        if (binding.scrollIndicator.isVisible || isContentFullyVisible()) return

        binding.scrollIndicator.visibility = VISIBLE
        binding.scrollIndicator.animate()
            .alpha(SCROLL_HINT_ALPHA)
            .setDuration(SCROLL_HINT_ANIMATION_TIME)
            .withLayer()
            .start()
    }

    private fun hideScrollHint() {
        // Visibility changes only after the fade, so the view stays drawn while fading.
        binding.scrollIndicator.animate()
            .alpha(0f)
            .setDuration(SCROLL_HINT_ANIMATION_TIME)
            .withEndAction { binding.scrollIndicator.visibility = INVISIBLE }
            .withLayer()
            .start()
    }

    private fun scrollIndicatorClick() {
        // Scrolls a screen height minus 60 dp: at density 3, 2000 px available gives 1820 px.
        val buttonsHeight = 60.getDpToPx()
        val scrollDistance = availableScreenHeight - buttonsHeight

        if (binding.alternativeRecyclerView.isVisible) {
            binding.alternativeRecyclerView.smoothScrollBy(0, scrollDistance)
        } else {
            binding.mainScrollView.smoothScrollBy(0, scrollDistance)
        }
    }

    private fun initRecyclerViewForSpinnerState(itemsList: ArrayList<String>) {
        // Unlike buttons, a spinner always gets a new layout manager and adapter.
        currentLayoutManager = LinearLayoutManager(this@EvvavelActivity, LinearLayoutManager.VERTICAL, false).also {
            it.scrollToPosition(0)
        }
        currentStateAdapter = SpinnerStateAdapter(SpinnerStateAdapter.ItemClickListener { position ->
            onButtonOrSpinnerItemClick(position)
        })
        // Lists of more than 20 items, and only when LibUtils.isAskNHSApp is true, use the
        // alternative list; 20 items stay in the main one.
        val useAltRecyclerView = LibUtils.isAskNHSApp && itemsList.size > 20
        val recyclerView = if (useAltRecyclerView) binding.alternativeRecyclerView else binding.recyclerView
        with(recyclerView) {
            layoutManager = currentLayoutManager
            adapter = currentStateAdapter
        }

        // The alternative list gets a spacer as tall as the avatar and a copy of the prompt as
        // headers, and the original prompt is hidden.
        if (useAltRecyclerView) {
            (currentStateAdapter as SpinnerStateAdapter).addHeader(avatarHeight)
            val htmlText = binding.avatarSpeakText.htmlText
            binding.avatarSpeakText.visibility = INVISIBLE
            val view: TextView = LayoutInflater.from(this@EvvavelActivity).inflate(R.layout.spinner_list_header_text, null) as TextView
            view.fromHtml(htmlText)
            (currentStateAdapter as SpinnerStateAdapter).addHeader(view)
        }

        (currentStateAdapter as SpinnerStateAdapter).setData(itemsList)

        animateInputControls(recyclerView)
    }

    private fun initRecyclerViewForSpinnerMultiselectState(
        itemsList: ArrayList<String>,
        exclusiveChoicesIndices: List<Int>
    ) {
        // The adapter is rebuilt only when it is not already a multiselect adapter. Its selection
        // listener enables the pinned Continue button only while something is selected.
        if (currentStateAdapter == null || currentStateAdapter !is SpinnerMultiselectStateAdapter) {
            // Create LayoutManager if required
            currentLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            // Plug the LayoutManager into the recycler view
            binding.recyclerView.layoutManager = currentLayoutManager

            currentStateAdapter = SpinnerMultiselectStateAdapter(
                SpinnerMultiselectStateAdapter.SelectionChangedListener { selectedItems ->
                    binding.multiselectContinueButtonContainer.submitButton.isEnabled =
                        selectedItems.isNotEmpty()
                },
                SpinnerMultiselectStateAdapter.SubmitListener { onSpinnerMultiselectSubmit(it) }
            )
            binding.recyclerView.adapter = currentStateAdapter
        }
        currentLayoutManager?.scrollToPosition(0)

        // Each item keeps its index and a flag for exclusive rows: items a, b, c with exclusive
        // [2] give c the flag.
        val multiselectItemsList =
            ArrayList(itemsList.mapIndexed { i, item ->
                MultiselectItem(
                    i,
                    item,
                    exclusiveChoicesIndices.contains(i)
                )
            })
        (currentStateAdapter as SpinnerMultiselectStateAdapter).setData(
            multiselectItemsList,
            Localization.getString("CONTINUE")
        )
        (currentStateAdapter as SpinnerMultiselectStateAdapter).setSubmitButtonVisibility(View.INVISIBLE)
        // Continue starts disabled until a selection arrives.
        binding.multiselectContinueButtonContainer.submitButton.isEnabled = false

        animateInputControls(binding.recyclerView)
    }

    private fun animateInputControls(viewToAnimate: View, endAction: (() -> Unit)? = null) {
        // After a 250 ms delay, the view fades in while sliding from contentHeight to y 0. Then
        // the bottom flag resets, the hint is re-evaluated and endAction runs.
        Handler(mainLooper).postDelayed({
            viewToAnimate.alpha = 0f
            viewToAnimate.visibility = View.VISIBLE
            viewToAnimate.y = contentHeight.toFloat()
            viewToAnimate.animate().alpha(1f).y(0f).setDuration(INPUT_CONTROLS_ANIMATION_TIME).withEndAction {
                scrollViewWasAtTheBottom = false
                updateScrollHintVisibility()
                endAction?.invoke()
            }
                .withLayer()
                .start()
        }, 250)
    }

    private fun onButtonOrSpinnerItemClick(position: Int) {
        // Hides the lists, stops listening and any speech, and reports the spoken status, so a tap
        // during speech does not wait for the audio to end.
        binding.recyclerView.visibility = View.GONE
        binding.alternativeRecyclerView.visibility = View.GONE
        binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
        hideScrollHint()
        stopRecognition()
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        runOnUiThread {
            EvvavelStateMachine.instance.receivedResult("__avatar_spoken_status", "success")
        }
        selectedPosition = position
        binding.previousAnswerContainer.visibility = View.INVISIBLE
        // The answer shown is the item's text; other adapters show an empty answer.
        val selectedButtonText = when (val adapter = currentStateAdapter) {
            is ButtonStateAdapter -> {
                adapter.getItemData(position)
            }

            is SpinnerStateAdapter -> {
                adapter.getItemData(position)
            }

            else -> ""
        }

        moveAvatarTextAndAnswerUp(selectedButtonText, OnButtonOrSpinnerItemClickAction(this))
    }

    private fun onSpinnerMultiselectSubmit(selectedItems: List<MultiselectItem>) {
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        runOnUiThread {
            EvvavelStateMachine.instance.receivedResult("__avatar_spoken_status", "success")
        }
        binding.recyclerView.visibility = View.GONE
        binding.alternativeRecyclerView.visibility = View.GONE
        binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE

        selectIndicesStr = selectedItems.joinToString(",", "", "", -1, "...", MultiselectPositionText)
        // One item shows its text, and more add a count: three picks starting with "Headache" show
        // "Headache +2".
        val itemStr = if (selectedItems.isEmpty()) "" else {
            var text = selectedItems.first().text
            if (selectedItems.size > 1) {
                text += " +${selectedItems.size - 1}"
            }
            text
        }
        moveAvatarTextAndAnswerUp(itemStr, OnSpinnerMultiselectSubmitAction(this))
    }

    private fun showDeviceWaitingUI(cancelButtonLabel: String?, imageUrl: String?) {
        binding.deviceWaitingLayout.apply {
            // With no label and no image, the panel stays hidden and nothing is animated.
            if (cancelButtonLabel.isNullOrEmpty() && imageUrl.isNullOrEmpty()) {
                root.visibility = View.GONE
                return
            }

            if (cancelButtonLabel.isNullOrEmpty()) {
                cancelButton.visibility = View.GONE
            } else {
                cancelButton.visibility = View.VISIBLE
                cancelButton.text = cancelButtonLabel
            }

            if (imageUrl.isNullOrEmpty()) {
                waitingImage.visibility = View.GONE
            } else {
                waitingImage.visibility = View.VISIBLE
                waitingImage.setImageResource(android.R.color.transparent)
                Picasso.get().load(imageUrl).into(waitingImage)
            }

            // Make the waiting view take all remaining vertical space
            Handler(mainLooper).postDelayed({
                // Screen Height - All above items Height
                root.layoutParams.height = availableScreenHeight - binding.avatarSpeakText.bottom
            }, 200)

            animateInputControls(root)
        }
    }

    private fun handleDeviceCancel() {
        binding.deviceWaitingLayout.root.visibility = View.GONE
        // The label on the cancel button becomes the shown answer before the manager is told.
        moveAvatarTextAndAnswerUp(binding.deviceWaitingLayout.cancelButton.text.toString()) {
            evvavelDeviceManager?.userCancelledDeviceWait()
        }
    }

    private fun parseAnswerText(text: String): String {
        // A valid URL containing "#" shows the part after its first "#", so base#Label#more shows
        // "Label". A URL without "#" shows nothing, and plain text is shown as it is.
        return if (URLUtil.isValidUrl(text) && text.contains("#")) {
            val items = text.split("#")
            if (items.size > 1) {
                items[1]
            } else {
                ""
            }
        } else if (URLUtil.isValidUrl(text)) {
            ""
        } else text
    }

    private fun moveAvatarTextAndAnswerUp(text: String, onAnimationEnd: () -> Unit) {
        // Scrolls to the top and copies the current prompt into the dimmed previous-answer panel.
        // After layout, the panel slides up, and onAnimationEnd runs only when the slide ends.
        hideScrollHint()
        binding.apply {
            mainScrollView.smoothScrollTo(0, 0)
            val currentText = avatarSpeakText.htmlText
            previousAnswerButton.text = parseAnswerText(text)
            if (text.isEmpty()) {
                previousAnswerButtonContainer.visibility = View.INVISIBLE
            } else {
                previousAnswerButtonContainer.visibility = View.VISIBLE
                previousAnswerButtonContainer.alpha = 0f
                previousAnswerButtonContainer
                    .animate()
                    .alpha(1f)
                    .setDuration(250)
                    .withLayer()
                    .start()
            }
            previousAnswerContainer.visibility = View.INVISIBLE
            previousAnswerContainer.isClickable = false
            previousAnswerAvatarSpeakText.alpha = ALPHA_ANIMATION_MOVE_TEXT_UP
            previousAnswerAvatarSpeakText.visibility = View.VISIBLE
            previousAnswerAvatarSpeakText.fromHtml(currentText)
            previousAnswerAvatarSpeakText.post {
                avatarSpeakText.htmlText = ""
                avatarSpeakText.visibility = View.INVISIBLE
                previousAnswerContainer.visibility = View.VISIBLE
                // The panel starts where the prompt was, so the move looks like the prompt rising.
                previousAnswerContainer.y = avatarSpeakText.y
                val distanceToMove =
                    TOP_POSITION_OF_PREVIOUS_ANSWER - (previousAnswerAvatarSpeakText.height + previousAnswerButton.height)
                previousAnswerContainer
                    .animate()
                    .translationY(distanceToMove.toFloat())
                    .setDuration(TOP_LOCATION_ANIMATION_TIME)
                    .withEndAction {
                        previousAnswerContainer.isClickable = true
                        onAnimationEnd()
                    }
                    .withLayer()
                    .start()
            }
        }
    }

    internal fun sendSpinnerOrButtonResultToStateMachine() {
        val currentState = EvvavelStateMachine.instance.getCurrentState()
        val resultMap = HashMap<String, String>()
        // Multiselect states send the joined indices; all others send the single position. Every
        // answer is marked as manual input.
        if (currentState.type == StateType.SPINNER_MULTI_SELECT_WITH_ID || currentState.type == StateType.SPINNER_MULTI_SELECT) {
            resultMap["__selected_indices_array"] = selectIndicesStr
        } else {
            resultMap["__selected_option_index"] = "$selectedPosition"
        }
        resultMap["__input_mode"] = "manual"

        EvvavelStateMachine.instance.receivedResult(resultMap)
    }
}
