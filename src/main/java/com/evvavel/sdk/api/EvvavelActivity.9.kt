package com.evvavel.sdk.api

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.getDpToPx
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine

class EvvavelActivity : EvvavelBaseActivity() {

    internal lateinit var binding: ActivityEvvavelBinding

    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    private var isAvatarPaused: Boolean = false
    private var scrollViewWasAtTheBottom: Boolean = false
    internal var isMuteMode: Boolean = true
    private var stateImageUrl: String = ""
    private var audioFilename: String = ""
    private val availableScreenHeight = ScreenUtils.getAvailableScreenHeight()
    private var avatarHeight = (availableScreenHeight * 0.45).toInt()

    private fun handleTextOrVoiceInput(text: String, onValidationError: () -> Unit) {
        KeyboardUtils.hideKeyboard(this)
        // Trims characters at or below a space from both ends, then folds each run of two or more
        // whitespace characters into one space. For example, "  yes   please\n" becomes "yes
        // please". A single tab between words is kept as it is.
        val trimmedText = text.trim { it <= ' ' }.replace(Regex("\\s{2,}"), " ")
        // Input that is blank after trimming only triggers the callback. Nothing is sent to the
        // state machine, and the panels keep their current visibility.
        if (trimmedText.isEmpty()) {
            onValidationError()
            return
        }
        val stateType = EvvavelStateMachine.getInstance().currentState.type

        binding.inputTextPanel.visibility = GONE
        binding.inputVoicePanel.visibility = GONE
        binding.previousAnswerButtonContainer.visibility = INVISIBLE

        when (stateType) {
            StateType.TEXT_INPUT -> moveAvatarTextAndAnswerUp(trimmedText) {
                binding.inputTextPanel.visibility = GONE
            }
            StateType.SPEECH_INPUT, StateType.VOICE_SELECT -> {
                moveAvatarTextAndAnswerUp(trimmedText) {
                    // In mute mode the audio data is always empty, whatever the panel's input
                    // type.
                    if (isMuteMode) {
                        EvvavelStateMachine.getInstance().receivedResult(
                            "__input_mode" to "voice",
                            "__final_speech_result" to trimmedText,
                            "__audio_data" to ""
                        )
                    } else {
                        // Recorded audio is attached only when the voice panel is in microphone
                        // mode. Text typed into the voice panel is sent with empty audio.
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

        // Scrolls back to the top even when the adapter is reused.
        currentLayoutManager?.scrollToPosition(0)

        with(currentStateAdapter as ButtonStateAdapter) {
            setData(itemsList)
            // Headers are cleared before the image is added, so the previous state's image does
            // not remain.
            clearHeaders()
            if (!stateImageUrl.isEmpty()) {
                binding.roundedCornersImage.root.visibility = GONE
                addImageHeaderItem(stateImageUrl)
            }
        }
        animateInputControls(binding.recyclerView)
    }

    private fun isContentFullyVisible(): Boolean {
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
        val isAtBottom = if (binding.alternativeRecyclerView.isVisible) {
            !binding.alternativeRecyclerView.canScrollVertically(1)
        } else {
            val child = binding.mainScrollView.getChildAt(0)
            // This is at the bottom only when scrollY equals the maximum scroll, which is child
            // height minus viewport height. For example, 2000 - 800 = 1200. It is an exact
            // comparison, so any other offset counts as not at the bottom.
            binding.mainScrollView.scrollY == child.measuredHeight - binding.mainScrollView.measuredHeight
        }

        if (isAvatarPaused) {
            hideScrollHint()
            binding.multiselectContinueButtonContainer.root.visibility = INVISIBLE
        } else if (!isAtBottom && !scrollViewWasAtTheBottom) {

            // While not at the bottom, the adapter's own submit button is shown in place of the
            // continue bar. The two swap once the bottom is reached.
            binding.multiselectContinueButtonContainer.root.visibility = INVISIBLE
            val adapter = currentStateAdapter as? SpinnerMultiselectStateAdapter
            adapter?.submitButtonVisibility = View.VISIBLE

            showScrollHint()
        } else {
            hideScrollHint()
            scrollViewWasAtTheBottom = true

            val stateTyp = EvvavelStateMachine.getInstance().currentState.type
            if (stateTyp == StateType.SPINNER_MULTI_SELECT_WITH_ID || stateTyp == StateType.SPINNER_MULTI_SELECT) {
                if (binding.recyclerView.isVisible) {
                    binding.multiselectContinueButtonContainer.root.visibility = VISIBLE
                    val adapter = currentStateAdapter as? SpinnerMultiselectStateAdapter
                    adapter?.submitButtonVisibility = View.INVISIBLE
                }
            }
        }
    }

    private fun showScrollHint() {
        // Returns early if the hint is already visible, so the fade is not restarted, or if
        // nothing can scroll.
        if (binding.scrollIndicator.isVisible || isContentFullyVisible()) return

        binding.scrollIndicator.visibility = VISIBLE
        binding.scrollIndicator.animate()
            .alpha(0.7f)
            .setDuration(250)
            .withLayer()
            .start()
    }

    private fun hideScrollHint() {
        binding.scrollIndicator.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction { binding.scrollIndicator.visibility = INVISIBLE }
            .withLayer()
            .start()
    }

    private fun scrollIndicatorClick() {
        val buttonsHeight = 60.getDpToPx()
        // Scrolls by the available height minus 60dp kept for buttons. For example, 2000 px minus
        // 180 px at density 3 gives 1820 px.
        val scrollDistance = availableScreenHeight - buttonsHeight

        if (binding.alternativeRecyclerView.isVisible) {
            binding.alternativeRecyclerView.smoothScrollBy(0, scrollDistance)
        } else {
            binding.mainScrollView.smoothScrollBy(0, scrollDistance)
        }
    }

    private fun initRecyclerViewForSpinnerState(itemsList: ArrayList<String>) {
        // Unlike button states, spinner states always get a new layout manager and adapter.
        currentLayoutManager = LinearLayoutManager(this@EvvavelActivity, LinearLayoutManager.VERTICAL, false).also {
            it.scrollToPosition(0)
        }
        currentStateAdapter = SpinnerStateAdapter(SpinnerStateAdapter.ItemClickListener { position ->
            onButtonOrSpinnerItemClick(position)
        })
        // Exactly 20 items still use the normal list, while 21 items switch to the alternative
        // one.
        val useAltRecyclerView = LibUtils.isAskNHSApp && itemsList.size > 20
        val recyclerView = if (useAltRecyclerView) binding.alternativeRecyclerView else binding.recyclerView
        with(recyclerView) {
            layoutManager = currentLayoutManager
            adapter = currentStateAdapter
        }

        if (useAltRecyclerView) {
            (currentStateAdapter as SpinnerStateAdapter).addHeader(avatarHeight)
            val htmlText = binding.avatarSpeakText.getHtmlText()
            // The avatar text moves into a list header so it scrolls with the items, and its
            // original view is hidden.
            binding.avatarSpeakText.visibility = INVISIBLE
            val view: TextView = LayoutInflater.from(this@EvvavelActivity).inflate(R.layout.spinner_list_header_text, null) as TextView
            view.fromHtml(htmlText)
            (currentStateAdapter as SpinnerStateAdapter).addHeader(view)
        }

        (currentStateAdapter as SpinnerStateAdapter).setData(itemsList)

        animateInputControls(recyclerView)
    }

}
