package com.evvavel.sdk.api

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.stfalcon.imageviewer.StfalconImageViewer
import java.text.SimpleDateFormat
import java.util.Calendar
import timber.log.Timber

class EvvavelActivity: EvvavelBaseActivity() {
    internal lateinit var binding    : ActivityEvvavelBinding

    private var isAvatarPaused = false
    internal var stateImageLoaded = false
    private var lastAvatarSpeechText = ""

    internal var isMuteMode = true

    private var stateImageUrl = ""
    private val speechRecognizer = SpeechRecognizer()
    private val phrases = ArrayList<String>()
    private var audioFilename = ""
    private val muteModeDisplayTextTimer = Handler(Looper.getMainLooper())


    private fun showPauseOverlay() {
        isAvatarPaused = true

        binding.conversationMenu.elevation = 1f
        updateScrollHintVisibility()

        binding.conversationPauseOverlay.apply {
            // Starts fully transparent so the overlay fades in over 200 ms.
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
        // Bounds are in screen coordinates, so x and y must be raw screen coordinates too, not
        // view-local ones.
        binding.avatarViewContainer.getLocationOnScreen(location)

        val rect = if (isMuteMode) {
            // The avatar is scaled in mute mode; only a square around its centre counts
            val width = binding.avatarViewContainer.width * binding.avatarViewContainer.scaleX
            val height = binding.avatarViewContainer.height * binding.avatarViewContainer.scaleY
            val centerX = (location[0] + width / 2).toInt()
            val halfHeight = height / 2
            val centerY = (location[1] + halfHeight).toInt()
            // The hit square's half-side is 0.75 of the scaled half-height. For example, a 400×600
            // container at scale 0.5 draws as 200×300, so halfHeight is 150, halfSide is 112, and
            // the square is 224 px wide.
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
        val state = EvvavelStateMachine.instance.currentState
        val pluggableWidgetState = (state?.type === StateType.PLUGGABLE_WIDGET)

        // Speech is replayed only when not muted, something was said before, and the state is not
        // a pluggable widget.
        if (!isMuteMode && (lastAvatarSpeechText.isNotEmpty()) && !pluggableWidgetState) {
            avatarSayText(lastAvatarSpeechText)
        }
    }

    private fun pulsatorOff() {
        // Both pulsators are stopped, because either one may have been started.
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
            // The bottom pulsator is used only in the voice-input states; any other state, or
            // none, uses the middle one.
            val pulsator = if (
                stateType === StateType.VOICE_SELECT ||
                stateType === StateType.SPEECH_INPUT) binding.pulsatorBottom else binding.pulsatorMiddle

            pulsator.visibility = View.VISIBLE
            pulsator.reset()
            pulsator.start()
        }
    }

    private fun startRecognition() {
        if (speechRecognizer.isConnected())
        {
            pulsatorOn()
            val currentState = EvvavelStateMachine.instance.currentState
            val stateType = currentState?.type
            // Only the two direct voice-input states restrict recognition to one speaker; a null
            // state allows many.
            val allowManySpeakers = stateType != StateType.SPEECH_INPUT && stateType != StateType.VOICE_SELECT

            val lang = EvvavelStateMachine.instance.getSpeechInputLanguage()

            speechRecognizer.start(lang, allowManySpeakers, phrases)
            val userName = LibUtils.readUserName()
            // The file name is created after recognition starts, and every result or failure
            // reports it under "__audio_data".
            audioFilename = EvvavelStateMachine.instance.generateAudioFilename(userName)
        }
        else
        {
            // Cleared when the recognizer is not connected, so later results don't carry the file
            // name from an earlier recording.
            audioFilename = ""
        }
    }

    fun stopRecognition() {
        pulsatorOff()
        speechRecognizer.stop()
    }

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
        // The state type is read on the callback's thread when the result arrives, before
        // switching to the UI thread.
        speechRecognizer.onInterimResult { text, final ->
            val stateType = EvvavelStateMachine.instance.currentState?.type

            Timber.d("Recognizer Interim: $text")
            runOnUiThread {
                // Only final chunks reach the state machine, and they always do; the panel shows
                // them only in voice-input states.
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

        speechRecognizer.onStartOfSpeechTimeout {
            Timber.d("Recognizer Start of speech")
            pulsatorOff()
            voiceWasNotRecognized()
        }

        speechRecognizer.onFinalResult {
            Timber.d("Recognizer final")
            runOnUiThread {
                binding.inputVoicePanel.updateBaseText()
            }
        }


        speechRecognizer.onEndOfSpeechTimeout {
            Timber.d("Recognizer End of speech")
            val stateType = EvvavelStateMachine.instance.currentState?.type

            if (stateType === StateType.SPEECH_INPUT || stateType === StateType.VOICE_SELECT) {
                runOnUiThread {
                    binding.inputVoicePanel.visibility = View.GONE
                    // The text gathered in the panel is the final answer; outside voice-input
                    // states, end of speech sends nothing.
                    EvvavelStateMachine.instance.receivedResult("__input_mode" to "voice", "__final_speech_result" to binding.inputVoicePanel.getText(), "__audio_data" to audioFilename)
                }
            }
        }

        // Every handler is registered before connecting.
        speechRecognizer.connect()
    }

    private fun checkRecordAudioPermission(onResult: (Boolean) -> Unit) {
        // Already granted calls onResult at once; otherwise it is called later, after the user
        // answers the permission request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // We are allowed to record the audio
            onResult(true)
        } else {
            // No audio permission.
            val request = permissionsBuilder(Manifest.permission.RECORD_AUDIO).build()
            request.send { result ->
                if (result.allGranted()) {
                    onResult(true)
                } else {
                    // On denial, the toast is shown before the caller hears false.
                    microphonePermissionDisableToast()

                    onResult(false)
                }
            }
        }
    }

    internal fun microphonePermissionDisableToast() {
        Toast.makeText(this, Localization.getString("MICROPHON_PERMISION_DISABLE_TOAST"), Toast.LENGTH_SHORT).show()
    }

    private fun setupDatePicker() {
        val calendar = Calendar.getInstance()
        val yearNow = calendar.get(Calendar.YEAR)
        val monthNow = calendar.get(Calendar.MONTH)
        val dayNow = calendar.get(Calendar.DAY_OF_MONTH)

        binding.inputDatePicker.updateDate(yearNow, monthNow, dayNow)

        binding.inputDateButton.text = Localization.getString("DONE")
        binding.inputDateButton.setOnClickListener { onInputDateClick() }
    }

    private fun onInputDateClick() {
        val year = binding.inputDatePicker.year
        val month = binding.inputDatePicker.month
        val day = binding.inputDatePicker.dayOfMonth

        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        // DatePicker and Calendar both count months from 0, so no offset is needed. The time of
        // day stays as it is, and only the date reaches the "yyyy-MM-dd" string.
        calendar.set(year, month, day)
        val formatedDateString = sdf.format(calendar.time)

        binding.inputDatePanel.visibility = View.GONE

        // The date is sent only after the move-up animation completes.
        moveAvatarTextAndAnswerUp(formatedDateString) {
            EvvavelStateMachine.instance.receivedResult(formatedDateString)
        }
    }

    private fun openZoomImageView() {
        // Zooming needs both a URL and a loaded image. The viewer reuses the drawable already
        // shown instead of loading the URL again.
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
        // A null token removes every pending callback and message on this handler.
        muteModeDisplayTextTimer.removeCallbacksAndMessages(null)
    }

    private fun isSkipState(): Boolean {
        val state = EvvavelStateMachine.instance.currentState
        val showOverlay =
            state.type === StateType.IMAGE_WITH_BUTTONS && EvvavelStateMachine.instance.currentState.choices.size == 1

        return state.type === StateType.SKIP || showOverlay
    }
}
