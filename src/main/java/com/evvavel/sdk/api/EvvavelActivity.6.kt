package com.evvavel.sdk.api

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.evvavel.sdk.R
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.dataexecutor.EvvavelDataExecutor
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.logic.ActionExecutor
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.logic.StateMachineErrorType
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.speechrecognition.SpeechRecognizer
import com.evvavel.sdk.ui.PdfViewActivity
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.ui.VoiceTextInputControl
import com.evvavel.sdk.ui.WebViewActivity
import com.evvavel.sdk.ui.recyclerview.ButtonStateAdapter
import com.evvavel.sdk.ui.recyclerview.SpinnerStateAdapter
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.ScreenUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.viewmodel.EvvavelViewModel
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import timber.log.Timber

class EvvavelActivity : EvvavelBaseActivity() {
  companion object {
    private val TAG = EvvavelActivity::class.java.simpleName

  }
  lateinit var binding: ActivityEvvavelBinding
  private var evvavelDeviceManager: IDeviceManager? = null
  private var evvavelDataExecutor: EvvavelDataExecutor? = null
  lateinit var viewModel: EvvavelViewModel
  private var isMuteMode = true
  private var stateImageUrl = ""
  var stateImageLoaded = false
  private var avatarId = -1
  private var phrases = ArrayList<String>()
  private var itemInPressedStateByVoice = false
  private var currentTTSPath = ""
  private var avatarIsChanging = false
  private var transitionToPrevious = false
  private var lastAvatarSpeechText = ""
  private var userInfo: String? = null
  var phoneNumber: String? = null
  private var currentLayoutManager: RecyclerView.LayoutManager? = null
  private var currentStateAdapter: RecyclerView.Adapter<*>? = null
  private var speechRecognizer = SpeechRecognizer()

  // Connects the state machine to this screen through an ActionExecutor that handles every requested action
  private fun setupStateMachine() {
        // Null or empty user info is not passed on. The data executor is set even when it is null.
        if (!TextUtils.isEmpty(userInfo))
          KeywordManager.setJsonForUserInfo(userInfo)
        KeywordManager.setDataExecutor(evvavelDataExecutor)
        EvvavelStateMachine.getInstance()
          .setActionExecutor(object: ActionExecutor {
            // This handler is bound to the main looper, so the delayed speech runs on the UI
            // thread.
            private val debounceHandler = Handler(Looper.getMainLooper())

            override fun startCapture(captureType: String?, captureQuality: String?) {
              checkCameraPermissionAndTakePicture()
            }

            override fun sendCaptureDataToServer(fileName: String?) {
              Timber.d("%s : %s", TAG, "Unsupported callback sendCaptureDataToServer")
            }

            override fun addPluggabbleWidget(withData: String?) {
              // Null widget data opens the widget with an empty string.
              binding.pluggableWidgetControl.open(withData ?: "", EvvavelStateMachine.getInstance())
            }

            override fun removePluggableWidget() {
              binding.pluggableWidgetControl.close()
            }

            override fun devicePrepare(deviceModel: String?, deviceType: String?, preparationsType: String?) {
              // Each device call needs a non-null manager that accepts the model and type through
              // addDevice. Otherwise a failure result is reported and the manager is never called.
              // Prepare reports under __device_status; the other calls report under "failure".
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
            override fun deviceScan(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int, progressImageUrl: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("failure", "SCAN_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                // The waiting UI is shown for scan, pair and read. Start and reset call the
                // manager without it.
                showDeviceWaitingUI(cancelText, progressImageUrl)
                evvavelDeviceManager?.deviceScan(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun devicePair(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int, progressImageUrl: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                showDeviceWaitingUI(cancelText, progressImageUrl)
                evvavelDeviceManager?.devicePair(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun deviceStart(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int, progressImageUrl: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                evvavelDeviceManager?.deviceStart(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun deviceRead(deviceModel: String?, deviceType: String?, cancelText: String?, timeout: Int, progressImageUrl: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                showDeviceWaitingUI(cancelText, progressImageUrl)
                evvavelDeviceManager?.deviceRead(deviceModel, deviceType, cancelText, timeout)
              }
            }

            @SuppressLint("MissingPermission")
            override fun deviceReset(deviceModel: String?, deviceType: String?) {
              if (evvavelDeviceManager == null || !evvavelDeviceManager!!.addDevice(deviceModel, deviceType)) {
                EvvavelStateMachine.getInstance().receivedResult("failure", "PAIR_INVALID_DEVICE_MODEL_OR_TYPE")
              } else {
                evvavelDeviceManager?.deviceReset(deviceModel, deviceType)
              }
            }

            override fun requestBluetoothPermissions() {
              val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
              // When Bluetooth is off on API 31 and above, BLUETOOTH_CONNECT is requested first if
              // it is not held. The enable request is started in either case.
              if (!bluetoothAdapter.isEnabled) {
                if (Build.VERSION.SDK_INT >= 31 &&
                  ActivityCompat.checkSelfPermission(this@EvvavelActivity, Manifest.permission.BLUETOOTH_CONNECT)
                  != PackageManager.PERMISSION_GRANTED
                ) {
                  requestPermissionsForBluetoothDeviceUsageInAndroid12AndAbove()
                }
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(intent, 1121)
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

              EvvavelStateMachine.getInstance().receivedResult("__content_library_finish", "success")
            }

            override fun addButtons(buttonLabels: ArrayList<String>) {
              Timber.d("%s : addButtons : %s", TAG, buttonLabels.toTypedArray().contentToString())
              // Phrases take the new labels before the list is built, and loading is switched off
              // after it is built.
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
              // A voice pick is acted on only when all of these hold: it matched a row (the index
              // is not -1), no earlier voice press is still pending, and the current state is
              // neither VOICE_SELECT nor SPEECH_INPUT.
              if (index != -1 && !itemInPressedStateByVoice && stateType != StateType.VOICE_SELECT && stateType != StateType.SPEECH_INPUT) {
                stopRecognition()
                //getting the value that needs to be set as user response
                val currentAdapter = currentStateAdapter
                var requiredValue = ""
                var headerIndex = index
                when (currentAdapter) {
                  is ButtonStateAdapter -> {
                    requiredValue = currentAdapter.getItemData(index)
                    // The adapter index counts data rows only, but the layout manager position
                    // also counts header rows. That is why headersSize is added here. For example,
                    // index 2 with 1 header row selects the view at position 3. With any other
                    // adapter type, requiredValue stays empty and the position equals the index.
                    headerIndex += currentAdapter.headersSize
                  }
                  is SpinnerStateAdapter -> {
                    requiredValue = currentAdapter.getItemData(index)
                    headerIndex += currentAdapter.headersSize
                  }
                }

                //getting the view that needs to be selected
                val layoutManager = currentLayoutManager
                val currentView = layoutManager?.findViewByPosition(headerIndex)
                if (currentView != null)
                  currentView.isPressed = true
                // The flag is set before the delayed block is posted, so any further voice matches
                // in the next 150 ms are dropped by the check above.
                itemInPressedStateByVoice = true
                val handler = Handler(mainLooper)
                val finalCurrentView = currentView
                val finalRequiredValue = requiredValue
                // The row stays visibly pressed for 150 ms before the lists are hidden. The state
                // machine hears of the choice only after the answer text has moved up.
                handler.postDelayed({
                  if (finalCurrentView != null)
                    finalCurrentView.isPressed = false
                  itemInPressedStateByVoice = false
                  // Both lists, the multiselect continue button, the previous answer and the
                  // scroll hint are hidden before the answer moves up.
                  binding.recyclerView.visibility = View.GONE
                  binding.alternativeRecyclerView.visibility = View.GONE
                  binding.multiselectContinueButtonContainer.root.visibility = View.INVISIBLE
                  binding.previousAnswerContainer.visibility = View.INVISIBLE
                  hideScrollHint()
                  moveAvatarTextAndAnswerUp(finalRequiredValue) {
                    // The state machine gets the data index, not the header-adjusted view
                    // position.
                    EvvavelStateMachine.getInstance().didSelectItemAtIndex(index)
                  }
                }, 150)
              }
            }

            override fun stopPlayingVideo() {

            }

            override fun addDisplayText(text: String) {
              loadingInProgress(false)
              binding.previousAnswerContainer.visibility = View.VISIBLE
              // This is a one-shot flag. It is cleared before returnToPreviousState runs, so the
              // return happens once.
              if (transitionToPrevious) {
                transitionToPrevious = false
                returnToPreviousState()
              }
              // Empty text still reports __displayed_prompt_text, so the flow does not wait here.
              // Loading is already off and the previous-answer container is already shown.
              if (TextUtils.isEmpty(text)) {
                EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")
                return
              }

              sendAssessmentInterimReport(false)
              stopMuteModeDisplayTextTimer()
              // Setting x to the screen width starts the text off the right edge. After 200 ms it
              // slides back to its layout position over 250 ms.
              binding.avatarSpeakText.x = ScreenUtils.screenWidth.toFloat()
              binding.avatarSpeakText.visibility = View.VISIBLE
              binding.avatarSpeakText.setHtmlText(text)
              binding.avatarSpeakText.postDelayed({
                binding.avatarSpeakText.animate().translationX(0f)
                  .setDuration(250L).start()
                // The prompt counts as displayed when the slide starts, not when it ends.
                EvvavelStateMachine.getInstance().receivedResult("__displayed_prompt_text", "success")
                // In mute mode, only skip states start the display-text timer. Outside mute mode,
                // the previous-answer controls are hidden again.
                if(isMuteMode) {
                  if(isSkipState())
                    startMuteModeDisplayTextTimer()
                }
                else {
                  binding.previousAnswerContainer.visibility = View.INVISIBLE
                  binding.previousAnswerButtonContainer.visibility = View.INVISIBLE
                }
              }, 200)
            }

            override fun removeDisplayText() {
              Timber.d("%s : %s", TAG, "removeDisplayText")
            }

            override fun addAvatarSpeakText(text: String) {
              currentTTSPath = ""

              // Two identical non-empty texts in a row are spoken 300 ms apart instead of at once.
              // Any other text is spoken immediately.
              if(text == lastAvatarSpeechText && text.isNotEmpty() && lastAvatarSpeechText.isNotEmpty()) {
                debounceHandler.postDelayed({
                  speakText(text)
                }, 300)
              } else {
                speakText(text)
              }

              // This is stored after dispatch, so the next call compares against this text.
              lastAvatarSpeechText = text
            }

            private fun speakText(text: String) {
              // Text that is blank after trimming characters up to the space, or mute mode outside
              // a skip state, reports spoken success at once. In mute mode during a skip state,
              // neither branch runs and no spoken status is sent from here.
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

              // Keyboard-only input is used in mute mode or when RECORD_AUDIO is not granted.
              // Recognition starts only when neither applies, and the keyboard button stays
              // available then.
              if (isMuteMode ||  permissionStatus != PackageManager.PERMISSION_GRANTED) {
                binding.inputVoicePanel.hideInputTypeButtons()
                binding.inputVoicePanel.setInputType(VoiceTextInputControl.InputType.Keyboard)
                animateInputControls(
                  binding.inputVoicePanel,
                  { binding.inputVoicePanel.requestFocus() }
                )
              } else {
                startRecognition()
                binding.inputVoicePanel.showKeyboardButton()
                binding.inputVoicePanel.setInputType(VoiceTextInputControl.InputType.Microphone)
                animateInputControls(binding.inputVoicePanel)
              }
            }

            override fun closeSpeechInputStream() {
              Timber.d("%s : %s", TAG, "closeSpeechInputStream")
              phrases = ArrayList()
              stopRecognition()
              KeyboardUtils.hideKeyboard(this@EvvavelActivity)
              binding.inputVoicePanel.visibility = View.GONE
            }

            override fun openNHSViewer(symptom: String, section: String) {
              val url =
                "http://selfcare.example/self-care/" + symptom + "/" + section
              WebViewActivity.startForResult(this@EvvavelActivity, url, null, true)
            }

            override fun openWebView(url: String, transparency: Float) {
              // Routing is by substring, so ".pdf" anywhere in the URL wins over ".mp4". Video
              // URLs go to an external player through ACTION_VIEW with a video type.
              if (url.contains(".pdf")) {
                PdfViewActivity.startForResult(this@EvvavelActivity, url)
              } else if (url.contains(".mp4")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(url), "video/*")
                startActivityForResult(intent, 1221)
              } else {
                WebViewActivity.startForResult(this@EvvavelActivity, url, null, true)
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
              val handler = Handler(mainLooper)
              // The service finder launches after 500 ms. Without a service finder manager,
              // success is reported so the flow continues.
              handler.postDelayed({
                if (LibUtils.serviceFinderManager != null)
                  LibUtils.serviceFinderManager.startServiceFinderActivity(
                    this@EvvavelActivity,
                    1013
                  )
                else EvvavelStateMachine.getInstance().receivedResult("__dos_locator_with_map_result", "success")
              }, 500)
            }

            override fun addCalendar() {
              // set current date as default date
              val calendar = Calendar.getInstance()
              // Calendar.MONTH is zero-based (0 to 11), the same as the month argument of
              // DatePicker.updateDate, so no adjustment is needed.
              val year = calendar[Calendar.YEAR]
              val month = calendar[Calendar.MONTH]
              val day = calendar[Calendar.DAY_OF_MONTH]
              binding.inputDatePicker.updateDate(year, month, day)
              animateInputControls(binding.inputDatePanel)
            }

            override fun removeCalendar() {
              binding.inputDatePanel.visibility = View.GONE
            }

            @SuppressLint("MissingPermission")
            override fun makePhoneCall(phoneNumber: String) {
              // Devices without telephony get an information dialog showing the number instead.
              // ACTION_DIAL only opens the dialer with the number filled in. Neither dialog
              // reports a result to the state machine.
              if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                val builder = this@EvvavelActivity.createAlertDialogBuilder(
                  "Phone call",
                  "Make call $phoneNumber ?"
                )
                builder.setPositiveButton(Localization.getString("YES")) { _, _ ->
                  startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
                }
                builder.setNegativeButton(Localization.getString("NO")) { dialog, _ ->
                  dialog.dismiss()
                }
                builder.setCancelable(true)
                builder.setOnCancelListener { }
                val dialog = builder.show()
                Themes.stylizeDialogButtons(dialog)
              } else this@EvvavelActivity.showSingleButtonDialog(
                "Phone call",
                "This device cannot make calls. Please call $phoneNumber",
                Localization.getString("OK")
              ) {}
            }

            override fun showRateDialog(params: HashMap<String?, String?>?) {
              // Every path that shows no dialog reports APPREVIEW_LATER: params are null or the
              // app review setting is off.
              if (params == null) EvvavelStateMachine.getInstance()
                .receivedResult("__rate_dialog_result", "APPREVIEW_LATER") else {
                if (LibUtils.readShowAppReview()) {
                  // A missing or empty title or message falls back to a localized default.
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
                  // The dialog cannot be cancelled, so the user must press a button. Only the
                  // negative button reports a result.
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
              stateImageLoaded = false

              // An empty URL skips loading. The image result is reported right away in every case,
              // before Picasso finishes.
              if(stateImageUrl.isNotEmpty()) {
                // stylize loading indicator
                Themes.stylizeCircularProgressBar(binding.roundedCornersImage.progressIndicator)

                binding.roundedCornersImage.root.visibility = View.VISIBLE
                val localImage =
                  getDrawable(R.drawable.image_not_available)?.apply {
                    setTint(Themes.getPrimaryColor())
                  }


                val picassoImage = Picasso.get().load(stateImageUrl)
                localImage?.let { picassoImage.error(localImage) }
                picassoImage.fit().centerInside().into(binding.roundedCornersImage.imageView, object : Callback {
                  override fun onSuccess() {
                    // stateImageLoaded turns true only here. On error, the tinted placeholder set
                    // above is shown instead.
                    stateImageLoaded = true
                    binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                  }

                  override fun onError(e: Exception?) {
                    binding.roundedCornersImage.progressIndicator.visibility = View.GONE
                  }
                })
              }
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
              AvatarSettings.setAvatarVoice(
                voiceEngine.toString(),
                languageID.toString(),
                voiceID.toString()
              )
              // Voice settings are always applied. The avatar reloads only when the id changes,
              // with avatarIsChanging marking the load. An unchanged id is answered at once with
              // an empty result map.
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
              val audioData = speechRecognizer.audioData
              // Audio is stored only when there is a non-empty file name and captured audio.
              // Otherwise nothing is stored or reported.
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
              // State records are saved and pending device work is cancelled before the activity
              // finishes.
              evvavelDataExecutor?.saveStateRecords()
              evvavelDeviceManager?.handleCancel()
              finishActivityWithResult()
            }
          })
      }
}
