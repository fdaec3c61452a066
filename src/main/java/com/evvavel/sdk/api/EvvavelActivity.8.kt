package com.evvavel.sdk.api

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.fondesa.kpermissions.allGranted
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.evvavel.sdk.databinding.ActivityEvvavelBinding
import com.evvavel.sdk.devices.IDeviceManager
import com.evvavel.sdk.extensions.createAlertDialogBuilder
import com.evvavel.sdk.extensions.fromHtml
import com.evvavel.sdk.extensions.receivedResult
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.logic.KeywordManager
import com.evvavel.sdk.logic.StateType
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.KeyboardUtils
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.Localization
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.Themes
import com.evvavel.sdk.utils.URLFileCache
import java.io.File
import java.io.IOException

class EvvavelActivity : EvvavelBaseActivity() {

    private lateinit var binding: ActivityEvvavelBinding

    private var urlFileCache: URLFileCache? = null
    private var currentTTSPath: String = ""
    private var currentPhotoPath: String? = null
    private var phrases = arrayListOf<String>()
    private var evvavelDeviceManager: IDeviceManager? = null
    var isMuteMode = true;

    // region PREVIOUS ANSWER METHODS
    private fun returnToPreviousState() {
        // The previous question and answer panel is only refilled in mute mode; otherwise it stays
        // hidden.
        if (isMuteMode) {
            fillPrevQuestionAndResponse()
        } else {
            binding.previousAnswerContainer.visibility = View.INVISIBLE
        }
        // Drops the pending phrases and cancels any device operation before the input panels are
        // hidden.
        phrases = arrayListOf()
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
        // A non-empty text chat prompt takes priority over the avatar speech text.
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

            // The nested posts run after layout, so both views report measured heights rather than
            // zero.
            binding.previousAnswerAvatarSpeakText.post {
                binding.previousAnswerContainer.post {

                    // dynamic sizing based on amount of text in avatar say component
                    val totalHeight =
                        binding.previousAnswerAvatarSpeakText.height + binding.previousAnswerButton.height
                    // Taller text gives a smaller offset. For example, text 120 px plus button 48
                    // px gives 250 - 168 = 82 px. Past 250 px the offset turns negative.
                    binding.previousAnswerContainer.translationY = (250 - totalHeight).toFloat()

                    // Fades in from fully transparent over 250 ms. Taps are only enabled once the
                    // fade has finished.
                    binding.previousAnswerContainer.alpha = 0f
                    binding.previousAnswerContainer.visibility = View.VISIBLE
                    binding.previousAnswerContainer.animate().alpha(1f).setDuration(250)
                        .withEndAction {
                            binding.previousAnswerContainer.isClickable = true
                        }.withLayer()
                        .start()
                }
            }
        }
    }
    // endregion

    fun avatarSayText(textToSay: String) {
        val stateID = EvvavelStateMachine.getInstance().getCurrentState().stateID;
        val texts = EvvavelStateMachine.getInstance().getAssessment()
            .getAvatarSpeechTexts(stateID, 2)
        // Requires urlFileCache to be set before any speech is requested; the non-null assertions
        // throw otherwise.
        val textToSayFilePath = urlFileCache!!.getTTSFilePath(
            AvatarSettings.getEngineId(),
            AvatarSettings.getLanguageId(), AvatarSettings.getVoiceId(), textToSay
        )
        // Recorded before caching starts so the callback can tell whether its file still belongs
        // to the latest request.
        this.currentTTSPath = textToSayFilePath
        urlFileCache!!.cacheFile(
            AvatarSettings.getEngineId(), AvatarSettings.getLanguageId(),
            AvatarSettings.getVoiceId(), textToSay,
            object : URLFileCache.IFileCacheCallBack {
                override fun onCacheSuccess(filePath: String) {
                    // A slower download from an earlier call can finish after a newer text was
                    // requested; comparing with the latest path drops that stale audio so only the
                    // most recent text is spoken.
                    if (this@EvvavelActivity.currentTTSPath != filePath) {
                        return
                    }
                    this@EvvavelActivity.runOnUiThread {
                        binding.avatarView.sayByUrl(
                            filePath
                        )
                    }
                }

                override fun onCacheFail() {
                    // A failed download still reports "success" for the spoken status, so the
                    // state machine moves on without audio instead of waiting.
                    this@EvvavelActivity.runOnUiThread {
                        EvvavelStateMachine.getInstance().receivedResult(
                            "__avatar_spoken_status",
                            "success"
                        )
                    }
                }
            })
        // The timer starts after the current text is queued. The extra speech texts for this state
        // are then cached ahead of time, so later lines can play without waiting on a download.
        startAvatarSpeechDownloadTimer()
        urlFileCache!!.cachingFiles(
            AvatarSettings.getEngineId(),
            AvatarSettings.getLanguageId(), AvatarSettings.getVoiceId(), texts
        )
    }
    
    // region ActivityResults and Validations
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val currentState = EvvavelStateMachine.getInstance().getCurrentState()
        val type = currentState?.type

        when (requestCode) {
            1001 -> {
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
            1011 -> {
                // The web view result is only reported while the current state is a link state; in
                // other states this result is ignored.
                if (type == StateType.LINK_BUTTON || type == StateType.SKIP_LINK) {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__web_view_result",
                        "success"
                    )
                }
            }
            // Reported as success whatever resultCode the map screen returns.
            1013 -> {
                EvvavelStateMachine.getInstance().receivedResult(
                    "__dos_locator_with_map_result",
                    "success"
                )
            }
            1121 -> {
                // Only RESULT_OK continues to the Bluetooth permission request, which differs by
                // OS level. Any other result reports a device failure.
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
            1201 -> {
                // Both location and storage permissions must be granted after returning from
                // settings; either one missing reports failure.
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
            // The app settings screen returns here, so camera permission is checked again rather
            // than trusting resultCode.
            1202 -> {
                checkCameraPermissionAndTakePicture()
            }
            1221 -> {
                if (type == StateType.LINK_BUTTON || type == StateType.SKIP_LINK) {
                    EvvavelStateMachine.getInstance().receivedResult(
                        "__web_view_result",
                        "success"
                    )
                }
            }
            1222 -> {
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

        if (cameraPermissionGranted == PackageManager.PERMISSION_GRANTED) {
            takePicture()
        } else {
            // prompt for camera permission
            val permissionRequest = permissionsBuilder(Manifest.permission.CAMERA).build()
            // The callback runs once the user answers the system prompt. A denial shows the
            // settings dialog instead of failing straight away.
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
        // Choosing Settings does not fail the capture now. The outcome arrives later through
        // request 1202.
        dialogBuilder.setPositiveButton(btnSettings) { _, _ ->
            startAppSettingsActivityForResult(
                1202
            )
        }
        // Cancel and dismissing the dialog both report failure, so the state machine is not left
        // waiting.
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
        EvvavelStateMachine.getInstance().receivedResult(
            "__capture_result" to "success",
            "__capture_data" to ""
        )
    }

    /** Image capture failed or was denied by camera permissions or was cancelled by user. */
    internal fun imageCaptureFailed() {
        // Clears the path so a failed attempt leaves no stale photo location.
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
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    it
                )
                // The camera writes the full image to this URI, and the result arrives as request
                // 1222.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, 1222)
            }
        }
    }

    fun onInputTextClick(v: View) {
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
        // The field is cleared after every send, including when the empty-field dialog is shown.
        binding.inputTextField.setText("")
    }
    
    internal fun onVoiceTextInputSendClick() {
        handleTextOrVoiceInput(
            binding.inputVoicePanel.getText(),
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
}
