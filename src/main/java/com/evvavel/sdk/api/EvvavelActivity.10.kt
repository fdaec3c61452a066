package com.evvavel.sdk.api

import android.os.Handler
import android.view.View
import android.webkit.URLUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.MultiselectItem
import com.evvavel.sdk.ui.recyclerview.SpinnerMultiselectStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.squareup.picasso.Picasso
import java.util.HashMap

class EvvavelActivity : EvvavelBaseActivity() {
    lateinit var binding: ActivityEvvavelBinding
    private var currentLayoutManager: RecyclerView.LayoutManager? = null
    private var currentStateAdapter: RecyclerView.Adapter<*>? = null
    private var scrollViewWasAtTheBottom: Boolean = false
    /**
     * This stays -1 until a button or spinner item is clicked.
     */
    private var selectedPosition = -1
    private var selectIndicesStr = ""
    private var currentTTSPath = ""
    private val availableScreenHeight = ScreenUtils.getAvailableScreenHeight()
    /**
     * This is 55% of the available height, e.g. 2000 px gives 1100 px. It is the start offset for
     * the slide-in.
     */
    private val contentHeight = (availableScreenHeight * 0.55).toInt()

    private fun initRecyclerViewForSpinnerMultiselectState(
        itemsList: ArrayList<String>,
        exclusiveChoicesIndices: List<Int>
    ) {
        // The adapter and layout manager are rebuilt only when the current adapter is not already
        // a SpinnerMultiselectStateAdapter; otherwise the existing one is reused and only its data
        // is replaced.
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
        // Submit stays disabled until the selection listener reports a non-empty selection.
        binding.multiselectContinueButtonContainer.submitButton.isEnabled = false

        animateInputControls(binding.recyclerView)
    }

    private fun animateInputControls(viewToAnimate: View, endAction: (() -> Unit)? = null) {
        // The input controls wait 250 ms, start at contentHeight, then fade in and slide to y 0
        // over 250 ms, about 500 ms in total.
        Handler(mainLooper).postDelayed({
            viewToAnimate.alpha = 0f
            viewToAnimate.visibility = View.VISIBLE
            viewToAnimate.y = contentHeight.toFloat()
            viewToAnimate.animate().alpha(1f).y(0f).setDuration(250).withEndAction {
                scrollViewWasAtTheBottom = false
                updateScrollHintVisibility()
                endAction?.invoke()
            }
                .withLayer()
                .start()
        }, 250)
    }

    private fun onButtonOrSpinnerItemClick(position: Int) {
        binding.recyclerView.visibility = View.GONE
        binding.alternativeRecyclerView.visibility = View.GONE
        binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
        hideScrollHint()
        stopRecognition()
        currentTTSPath = ""
        stopAvatarSpeechDownloadTimer()
        binding.avatarView.stopAudio()
        // The audio has just been stopped, so the state machine is told the avatar speech finished
        // successfully.
        runOnUiThread {
            EvvavelStateMachine.instance.receivedResult("__avatar_spoken_status", "success")
        }
        selectedPosition = position
        binding.previousAnswerContainer.visibility = View.INVISIBLE
        // Other adapter types give "", which hides the previous-answer button.
        val selectedButtonText = when (val adapter = currentStateAdapter) {
            is ButtonStateAdapter -> {
                adapter.getItemData(position)
            }

            is SpinnerStateAdapter -> {
                adapter.getItemData(position)
            }

            else -> ""
        }

        moveAvatarTextAndAnswerUp(selectedButtonText) {
            sendSpinnerOrButtonResultToStateMachine()
        }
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

        // A limit of -1 means no truncation. Ids are joined as "0,2,5", and an empty selection
        // gives "".
        selectIndicesStr = selectedItems.joinToString(",", "", "", -1) { it.id.toString() }
        // Only the first choice is shown, plus a count of the rest. Three picks starting with
        // "Headache" give "Headache +2".
        val itemStr = if (selectedItems.isEmpty()) "" else {
            var text = selectedItems.first().text
            if (selectedItems.size > 1) {
                text += " +${selectedItems.size - 1}"
            }
            text
        }
        moveAvatarTextAndAnswerUp(itemStr) {
            sendSpinnerOrButtonResultToStateMachine()
        }
    }

    private fun showDeviceWaitingUI(cancelButtonLabel: String?, imageUrl: String?) {
        binding.deviceWaitingLayout.apply {
            // With neither a label nor an image there is nothing to show, so the layout is hidden
            // and no animation runs.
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
                // The view is cleared before loading, so the previous image does not show while
                // Picasso fetches the new one.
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
        // The cancel label is shown as the user's answer. The device manager is told only after
        // the animation, and nothing is told if it is null.
        moveAvatarTextAndAnswerUp(binding.deviceWaitingLayout.cancelButton.text.toString()) {
            evvavelDeviceManager?.userCancelledDeviceWait()
        }
    }

    private var evvavelDeviceManager: IDeviceManager? = null

    private fun parseAnswerText(text: String): String {
        // For a valid URL containing '#', the label is the text between the first and second '#'.
        // A URL ending in "#Yes" shows "Yes". A valid URL without '#' gives "". Any other text is
        // returned unchanged.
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
            previousAnswerAvatarSpeakText.alpha = 0.3f
            previousAnswerAvatarSpeakText.visibility = View.VISIBLE
            previousAnswerAvatarSpeakText.fromHtml(currentText)
            // Posting waits until the previous text is laid out, so the heights read below reflect
            // the newly set HTML.
            previousAnswerAvatarSpeakText.post {
                avatarSpeakText.htmlText = ""
                avatarSpeakText.visibility = View.INVISIBLE
                previousAnswerContainer.visibility = View.VISIBLE
                previousAnswerContainer.y = avatarSpeakText.y
                // The container is placed at the avatar text's y first, then translated. For
                // example, a 180 px text and a 90 px button give 250 - 270 = -20, a shift of 20 px
                // upward.
                val distanceToMove =
                    250 - (previousAnswerAvatarSpeakText.height + previousAnswerButton.height)
                previousAnswerContainer
                    .animate()
                    .translationY(distanceToMove.toFloat())
                    .setDuration(300)
                    .withEndAction {
                        // The container becomes clickable only after the move, so taps during the
                        // animation are ignored. The result callback runs after that.
                        previousAnswerContainer.isClickable = true
                        onAnimationEnd()
                    }
                    .withLayer()
                    .start()
            }
        }
    }

    private fun sendSpinnerOrButtonResultToStateMachine() {
        val currentState = EvvavelStateMachine.instance.getCurrentState()
        val resultMap = HashMap<String, String>()
        // Multiselect states receive the comma-joined ids. All other states receive the clicked
        // position.
        if (currentState.type == StateType.SPINNER_MULTI_SELECT_WITH_ID || currentState.type == StateType.SPINNER_MULTI_SELECT) {
            resultMap["__selected_indices_array"] = selectIndicesStr
        } else {
            resultMap["__selected_option_index"] = "$selectedPosition"
        }
        resultMap["__input_mode"] = "manual"

        EvvavelStateMachine.instance.receivedResult(resultMap)
    }

    companion object
}
