package com.evvavel.sdk.api

import android.content.pm.PackageManager
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.stripHtmlTags
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.EvvavelAvatarView
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarAnimation
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.MarshMallowPermission
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.VolumeChangeHelper
import java.util.concurrent.atomic.AtomicBoolean

class EvvavelActivity : EvvavelBaseActivity() {

    lateinit var binding: ActivityEvvavelBinding

    private var isAvatarAnimating: Boolean = false
    private var isAvatarPaused: Boolean = false

    private var marshMallowPermission: MarshMallowPermission? = null
    lateinit var phoneNumber: String

    private lateinit var volumeChangeHelper: VolumeChangeHelper
    private var lastAvatarSpeechText: String = ""

    var isMuteMode: Boolean = true
    var isAssessmentStarted = AtomicBoolean(false)

    private val avatarAnim: AvatarAnimation = AvatarAnimation()

    private var speechRecognizer: SpeechRecognizer = SpeechRecognizer()

    private val avatarSpeechDownloadTimer: Handler = Handler(Looper.getMainLooper())

    private var currentTTSPath: String = ""

    private val muteModeDisplayTextTimer: Handler = Handler(Looper.getMainLooper())

    private fun startMuteModeDisplayTextTimer() {
        // HTML tags are stripped so the reading-time estimate counts only visible text.
        val text = binding.avatarSpeakText.htmlText.stripHtmlTags()
        val textReadWaitTime = EvvavelAvatarView.getTextReadWaitTime(text)
        muteModeDisplayTextTimer.postDelayed({
            moveAvatarTextAndAnswerUp("") {
            }
        }, textReadWaitTime.toLong())
    }

    private fun switchAvatarMode() {
        LibUtils.saveIsMuteMode(isMuteMode)

        // Mute mode uses the small avatar; voice mode uses the big one.
        val avatarSize = if (isMuteMode) "small" else "big"
        EvvavelStateMachine.getInstance().setAvatarSize(avatarSize)

        setAvatarSize(true)

        stopMuteModeDisplayTextTimer()

        // Muting drops the current speech path, recognition, timeout and audio. If text was being
        // spoken, the conversation must still advance without audio: skip states wait for a
        // reading delay, others report the speech as spoken.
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
        binding.inputVoicePanel.setShouldHideInputTypeControls(isMuteMode)

        if (isMuteMode) {
            binding.apply {
                previousAnswerContainer.elevation = 0F
            }
            onAvatarZoomOut(withAnimation)
        } else {
            onAvatarZoomIn(withAnimation)

            binding.apply {
                // In full-avatar mode, the previous answer is pushed below and hidden.
                previousAnswerContainer.elevation = -1F
                previousAnswerContainer.visibility = View.INVISIBLE
                previousAnswerButtonContainer.visibility = View.INVISIBLE
            }
        }

        updateAvatarBlinkingAndMovement()
    }

    private fun onAvatarZoomIn(withAnimation: Boolean) {
        // A nonzero locale_mirror_flip value marks a mirrored (RTL) layout.
        val isLayoutRtL = resources.getInteger(R.integer.locale_mirror_flip) != 0
        isAvatarAnimating = true
        avatarAnim.avatarZoomIn(
            this,
            binding.avatarViewContainer,
            isLayoutRtL,
            object : AvatarAnimation.IAnimation {
                override fun onAnimationEnd() {
                    isAvatarAnimating = false

                    // The menu is hidden 250 ms after the zoom ends, and only for animated
                    // switches.
                    Handler(mainLooper).postDelayed({
                        if (withAnimation) {
                            binding.conversationMenu.show(false)
                        }
                    }, 250)

                    binding.avatarViewMask.startAnimation(avatarAnim.animFadeOut)

                    // Voice-input states go back to the microphone. Otherwise, the last text is
                    // spoken again in full mode.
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

    private fun getMuteModeMenuPosition(): PointF {
        val isLayoutRtL = resources.getInteger(R.integer.locale_mirror_flip) != 0
        val avatarViewContainerLocationOnScreen = IntArray(2)
        binding.avatarViewContainer.getLocationOnScreen(avatarViewContainerLocationOnScreen)
        val mainScrollViewLocationOnScreen = IntArray(2)
        binding.mainScrollView.getLocationOnScreen(mainScrollViewLocationOnScreen)

        // The menu anchor sits at 33% of the scaled avatar width in RTL layouts and 67% in LTR.
        // For example, x=100, width 300 and scale 0.5 give 100 + 150 * 0.67 = 200.5.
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
        // Muted avatars stay still, with no blinking or movement.
        if (isMuteMode) {
            binding.avatarView.makeAvatarStatic()
        } else {
            binding.avatarView.clearAvatarToDefault()
        }
    }

    private fun showAvatarFailedDialog() {
        binding.avatarView.stopAudio()

        val header = Localization.getString("AVATAR_SPEAK_ERROR")
        val message = Localization.getString("AVATAR_FAILED_DIALOG_MESSAGE")
        val positiveButton = Localization.getString("CONTINUE")
        val negativeButton = Localization.getString("RETRY")

        val builder = createAlertDialogBuilder(header, message)
        // Continue falls back to mute mode, so the session goes on as text only.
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
        // The dialog cannot be dismissed; one of the two choices must be taken.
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
        when (requestCode) {
            7 -> {
                // An empty result array, as on an interrupted request, counts as a denial and
                // reports failure.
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
        // This parameter is not stored. After a permission grant, the call uses the phoneNumber
        // property, which must already hold the number. marshMallowPermission must be set before
        // this runs, or the !! throws.
        if (!marshMallowPermission!!.checkCallPhonePermission()) {
            marshMallowPermission!!.requestPermissionCallPhone()
        } else {
            makeCall(phoneNumber)
        }
    }

    /**
     * Reports success to the state machine and makes the call.
     */
    private fun makeCall(phoneNumber: String) {
        // Success is reported before the dialer is launched.
        EvvavelStateMachine.getInstance().receivedResult("__phone_call_result", "success")
        LibUtils.makeCall(phoneNumber, this)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Clearing timers and the path here stops a failure dialog or speech callback from firing
        // after destruction.
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        volumeChangeHelper.unregisterReceiver()
        speechRecognizer.disconnect()
        KeyboardUtils.hideKeyboard(this)
        isAssessmentStarted.set(false)
    }

    override fun onBackPressed() {
        onExitButtonClick()
    }

    private fun onExitButtonClick() {
        KeyboardUtils.hideKeyboard(this)

        // resumeAssessment checks the same flag, so closing the dialog never resumes an assessment
        // that was already paused.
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
        builder.setCancelable(true)
        // Back or an outside touch resumes, just like Cancel.
        builder.setOnCancelListener {
            resumeAssessment()
        }
        val dialog = builder.show()
        Themes.stylizeDialogButtons(dialog)
    }

    private fun resumeAssessment() {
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
        // In mute mode, audio, timer and recognition are already stopped by switchAvatarMode.
        if (isAssessmentStarted.get() && !isMuteMode) {
            binding.avatarView.stopAudio()
            stopAvatarSpeechDownloadTimer()
            stopRecognition()
        }
    }

    private fun startAvatarSpeechDownloadTimer() {
        // Cancels any pending timeout first, so at most one failure dialog is ever queued. If the
        // speech is not stopped within 8000 ms, the failed dialog appears.
        stopAvatarSpeechDownloadTimer()
        avatarSpeechDownloadTimer.postDelayed({
            showAvatarFailedDialog()
        }, 8000)
    }

    private fun stopAvatarSpeechDownloadTimer() {
        // A null token removes every pending callback and message on this handler, not just the
        // timeout.
        avatarSpeechDownloadTimer.removeCallbacksAndMessages(null)
    }

    companion object {
    }
}
