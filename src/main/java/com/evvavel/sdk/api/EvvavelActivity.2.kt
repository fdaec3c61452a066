package com.evvavel.sdk.api

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ExtendedDataHolder
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.VolumeChangeHelper
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class EvvavelActivity : EvvavelBaseActivity() {

    companion object {
        private const val WARNING_PHONE_VOLUME_OFF_KEY = "WARNING_PHONE_SILENT"
        private const val WARNING_VOLUME_OFF_TITLE_KEY = "WARNING_VOLUME_OFF"
        private const val AUDIO_ASK_PROMPT_KEY = "AUDIO_ASK_PROMPT"
        private const val AUDIO_ASK_WITHOUT_KEY = "AUDIO_ASK_WITHOUT"
        private const val AUDIO_ASK_WITH_KEY = "AUDIO_ASK_WITH"
        private val DEFAULT_AUDIO_ARRAY = arrayOf("ask", "off", "on")
    }

    internal lateinit var binding: ActivityEvvavelBinding
    internal lateinit var viewModel: EvvavelViewModel

    internal var procedureId = ""
    private lateinit var volumeChangeHelper: VolumeChangeHelper
    private var defaultAudioExtra = ""
    private var hostApp = ""
    internal var isMuteMode = true
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    private var isAvatarPaused = false
    private var evvavelDeviceManager: IDeviceManager? = null

    internal var isAssessmentStarted: AtomicBoolean = AtomicBoolean(false)

    /**
     * Stays -1 in the result intent unless set elsewhere.
     */
    private var avatarId = -1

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

    /**
     * A hardware Enter key also arrives as actionId 0, the same value as IME_ACTION_UNSPECIFIED.
     * Returning true consumes the action.
     */
    private fun onCreateEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
            onInputTextClick(null)
            return true
        }
        return false
    }

    private fun onCreateSubmitClick(v: View?) {
        // Submit has an effect only when the current adapter is a multiselect one. Otherwise the
        // click does nothing.
        val adapter = currentStateAdapter as? SpinnerMultiselectStateAdapter
        adapter?.triggerSubmit()
    }

    /**
     * Returns false so the touch still reaches the view underneath. Bounds are checked with raw
     * screen coordinates.
     */
    private fun onCreateTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            if (isInsideAvatarBounds(event.rawX.toInt(), event.rawY.toInt())) {
                avatarWebViewClicked()
            }
        }
        return false
    }

    private fun onCreatePauseOverlayClick(v: View?) {
        hidePauseOverlay { binding.avatarView.resume() }
    }

    private fun onCreateDeviceCancelClick(v: View?) {
        handleDeviceCancel()
    }

    /**
     * Picks the audio mode, then calls onResult exactly once, either at once or after the user
     * answers the prompt.
     */
    private fun checkAudioMode(onResult: () -> Unit) {
        var askDefaultAudio = false

        // "ask" only requests the prompt and leaves isMuteMode unchanged.
        fun processDefaultAudioParam(defaultAudioKey: String) {
            when (defaultAudioKey) {
                "ask" -> askDefaultAudio = true
                "off" -> isMuteMode = true
                "on" -> isMuteMode = false
            }
        }

        // A saved choice wins over the intent extra, which wins over the host app default. If none
        // applies, isMuteMode keeps its current value.
        val promptAskDefaultAudio = LibUtils.hasIsMuteMode()
        if (promptAskDefaultAudio) {
            isMuteMode = LibUtils.readIsMuteMode()
        } else if (DEFAULT_AUDIO_ARRAY.contains(defaultAudioExtra)) {
            processDefaultAudioParam(defaultAudioExtra)
        } else if (hostApp == "HOST_APP_SDK" || hostApp == "HOST_APP_EVVAVEL") {
            isMuteMode = false
        } else if (hostApp == "HOST_APP_ASKFIRST")
            askDefaultAudio = true

        // Zero volume always forces mute and skips the prompt, even when the user would have been
        // asked.
        if (volumeChangeHelper.currentVolume == 0) {
            isMuteMode = true
            onResult()
        } else {
            if (askDefaultAudio) {
                val message = Localization.getString(AUDIO_ASK_PROMPT_KEY)
                val withoutMute = Localization.getString(AUDIO_ASK_WITHOUT_KEY)
                val withMute = Localization.getString(AUDIO_ASK_WITH_KEY)
                // The answer is saved, so on later runs hasIsMuteMode() is true and the prompt is
                // not shown again.
                createAlertDialogBuilder("", message).run {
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
                    // Not cancelable, so onResult runs only when one of the two buttons is
                    // pressed.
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
        viewModel.progressBarVisible.observe(this) { loadingInProgress(it) }
        viewModel.onSessionExpired.observe(this) { this.onSessionExpired() }
        viewModel.onGetDynamicStateFailed.observe(this) { this.onGetDynamicStateFailed(it) }
        viewModel.onInterimReportSuccess.observe(this) { }
        viewModel.onGetConversationResult.observe(this) { this.onGetConversationResult(it) }

        viewModel.onSymptomCheckerOutcomeResult.observe(this) { this.onSymptomCheckerOutcomeResult(it) }
    }

    /**
     * The result intent is set before finishing. The assessment JSON goes through
     * ExtendedDataHolder under "result", not as an intent extra.
     */
    private fun onSymptomCheckerOutcomeResult(outcomeResult: String) {

        val resultIntent = Intent()
        resultIntent.putExtra("AVATAR_ID_EXTRA", avatarId)
        if (viewModel.shouldUpdateConversationsList)
            resultIntent.putExtra("UPDATE_CONVERSATIONS_LIST_EXTRA", true)
        setResult(Activity.RESULT_OK, resultIntent)
        // The state machine result is read only once the assessment has started. Otherwise no
        // "result" is stored.
        var resultJsonStr = if (isAssessmentStarted.get()) {
            EvvavelStateMachine.getInstance().composeFullAssessmentResultJson(false)
        } else {""}
        // The outcome is nested under "outcomeResult". If either string fails to parse, the
        // unmerged assessment JSON is kept.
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

    private fun onGetConversationResult(conversation: EvvavelViewModel.Result<String>) {
        when (conversation) {
            is EvvavelViewModel.Result.Success -> {
                EvvavelStateMachine.getInstance().setAssessmentJsonForProcedureID(procedureId, conversation.data)
                val hTTSParams = EvvavelStateMachine.getInstance().getTTSParamsForProcedureID(procedureId)
                // The avatar voice changes only when all three keys are present, so a partial set
                // is ignored.
                if (hTTSParams != null && hTTSParams.containsKey("voice_id")
                                && hTTSParams.containsKey("voice_engine")
                                && hTTSParams.containsKey("language_id")) {
                    AvatarSettings.setAvatarVoice("${hTTSParams["voice_engine"]}",
                                    "${hTTSParams["language_id"]}",
                                    "${hTTSParams["voice_id"]}")
                }
                // The state machine is set up before the avatar, using the assessment JSON stored
                // just above.
                setupStateMachine()
                setupAvatar()
            }
            is EvvavelViewModel.Result.Error -> {
                finishActivityAnimated()
            }
        }
    }

    private fun onGetDynamicStateFailed(cachedStates: ArrayList<String>) {
        val errorTitle = Localization.getString("CONNECTION_ERROR")
        val errorMessageText = Localization.getString("ERROR_COMMUNICATING_SERVER")
        val exitButton = Localization.getString("EXIT_HEADER")
        val retryButton = Localization.getString("RETRY")
        createAlertDialogBuilder(errorTitle, errorMessageText).run {
            setPositiveButton(exitButton) { _, _ ->
                stopAssessmentByButtonOrMenu()
            }
            // Retry requests the same cached states again. The dialog cannot be dismissed without
            // choosing.
            setNegativeButton(retryButton) { _, _ ->
                viewModel.getDynamicState(cachedStates)
            }
            setCancelable(false)
            show().also {
                Themes.stylizeDialogButtons(it)
            }
        }
    }

    private fun onSessionExpired() {
        // Any pending device operation is cancelled before the result is set and the activity
        // finishes.
        evvavelDeviceManager?.handleCancel()
        val resultIntent = Intent()
        resultIntent.putExtra("SESSION_EXPIRED_EXTRA", true)
        setResult(Activity.RESULT_OK, resultIntent)
        finishActivityWithResult()
    }

    override fun finishActivityAnimated() {
        // Clears the handlers registered on the shared singletons before the activity finishes.
        EvvavelStateMachine.getInstance().actionExecutor = null
        KeywordManager.setDataExecutor(null)
        super.finishActivityAnimated()
    }

    private fun applyThemeColors() {
        binding.run {
            avatarSpeakText.setTextColor(Themes.getPrimaryTextColor())
            previousAnswerAvatarSpeakText.setTextColor(Themes.getPrimaryTextColor())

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

    internal fun muteAvatar() {
        val transit: () -> Unit = {
            isMuteMode = true
            switchAvatarMode()
        }
        // When paused, mute is applied only after the overlay fade has finished.
        if (isAvatarPaused) hidePauseOverlay(transit) else transit()
    }

    private fun unmuteAvatar() {
        // With zero volume the avatar stays muted. The menu is shown again with the mute state and
        // a warning appears.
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
        // In mute mode a tap unmutes once the menu has hidden. Otherwise the tap asks the avatar
        // to pause.
        if (isMuteMode) {
            binding.conversationMenu.hide { unmuteAvatar() }
        } else {
            binding.avatarView.triggerAvatarPauseRequired()
        }
    }

    /**
     * isAvatarPaused is cleared only when the 200 ms fade ends, and complete runs after that
     * reset. INVISIBLE keeps the overlay's layout space.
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

}
