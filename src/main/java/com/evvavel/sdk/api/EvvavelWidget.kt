/*
 * Starts an assessment for a host app. A public initialize overload stores the caller's settings
 * and callbacks in shared object state and checks the credentials and procedure id. It then has an
 * SDKLoaderAssessment fetch assessments, with this object as its listener. The loader answers
 * through onGetAssessments or onError. On success, the stored start handler launches
 * EvvavelActivity, either through an ActivityResultLauncher or through startActivityForResult.
 * Because all state lives in one object, a second initialize before the first load finishes
 * overwrites the first call's settings and callbacks.
 */
package com.evvavel.sdk.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.ExtendedDataHolder
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import org.json.JSONObject

object EvvavelWidget : SDKLoaderAssessment.ILoadAssessment {
    /**
     * Turns a Bundle of launch extras into an EvvavelActivity intent, and turns its outcome into
     * an EvvavelActivityResult. The outcome is null unless the activity returned RESULT_OK and a
     * result was stored.
     */
    class EvvavelActivityContract : ActivityResultContract<Bundle, EvvavelActivityResult?>() {
        override fun createIntent(context: Context, input: Bundle): Intent {
            return Intent(context, EvvavelActivity::class.java).putExtras(input)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): EvvavelActivityResult? {
            // The payload is read from the ExtendedDataHolder singleton, not from the returned
            // intent. It must be stored under "result" as a String, or the cast below throws.
            return if (resultCode == Activity.RESULT_OK && ExtendedDataHolder.getInstance()
                    .hasExtra("result")
            ) {
                val fullResults =
                    ExtendedDataHolder.getInstance().getExtra("result") as String
                // Removing the entry after reading keeps a later launch from picking up this
                // result again.
                ExtendedDataHolder.getInstance().removeExtra("result")

                // If the text is not JSON or lacks conversationOutput, simplifiedResults stays
                // empty while fullResults still holds the raw text.
                var simplifiedResults = ""
                try {
                    val jsonObject = JSONObject(fullResults)
                    simplifiedResults = jsonObject.getString("conversationOutput")
                } catch (e: Exception) {
                }

                EvvavelActivityResult(fullResults, simplifiedResults)
            } else {
                null
            }
        }

        /**
         * Returning null means every launch goes through the activity, with no immediate result.
         */
        override fun getSynchronousResult(
            context: Context,
            input: Bundle
        ): SynchronousResult<EvvavelActivityResult?>? {
            return null
        }
    }

    /**
     * fullResults is the raw result text, and simplifiedResults is its conversationOutput field or
     * an empty string.
     */
    data class EvvavelActivityResult (val fullResults: String,
                                      val simplifiedResults: String)

    /**
     * Codes handed to the onLoadError callback.
     */
    const val UNKNOWN_ERROR = 1
    const val INVALID_LOGIN_PASSWORD_ERROR = 2
    const val LOADING_ASSESSMENT_LIST_ERROR = 3
    const val EMPTY_ASSESSMENT_LIST_ERROR = 4
    const val INVALID_PROCEDURE_ID_ERROR = 5
    const val SESSION_EXPIRED_ERROR = 6

    /**
     * Assigned by initialize before the loader starts, so the start handlers read the values from
     * the latest initialize call.
     */
    private lateinit var procedureId: String
    private lateinit var userInfo: String
    /**
     * Read only by the startActivityForResult path, and set only by the deprecated overload.
     */
    private var requestCode = 0
    private var defaultAudio: String = ""
    private var completeCallback: (() -> Unit)? = null
    private var errorCallback: ((Int) -> Unit)? = null
    private var startAssessmentHandler: (() -> Unit)? = null
    private var doNotStoreData = false

    init {
        // Runs on first access to EvvavelWidget. If loading fails, that access throws.
        System.loadLibrary("nativestatemachine")
    }

    /**
     * This version of Initialize method starts the assessment through the given ActivityResultLauncher.
     */
    fun initialize(
        context: Context,
        launcher: ActivityResultLauncher<Bundle>,
        userName: String,
        password: String,
        procedureId: String,
        language: String = "",
        conversationData: String = "",
        theme: String = "",
        defaultAudio: String = "",
        onLoadComplete: (() -> Unit)? = null,
        onLoadError: ((Int) -> Unit)? = null,
        doNotStoreData: Boolean = false
    ) {
        // The handler is stored before the shared initialize starts the loader, so it is in place
        // when onGetAssessments runs.
        startAssessmentHandler = { startAssessment(launcher) }
        initialize(
            context,
            userName,
            password,
            procedureId,
            language,
            conversationData,
            theme,
            defaultAudio,
            onLoadComplete,
            onLoadError,
            doNotStoreData
        )
    }

    /**
     * This version of Initialize method uses the deprecated 'onActivityResult' method to return results
     */
    @Deprecated("Uses the 'onActivityResult' method to receive the results which is deprecated")
    fun initialize(
        context: Context,
        userName: String,
        password: String,
        procedureId: String,
        language: String = "",
        conversationData: String = "",
        theme: String = "",
        defaultAudio: String = "",
        requestCode: Int = 0,
        onLoadComplete: (() -> Unit)? = null,
        onLoadError: ((Int) -> Unit)? = null,
        doNotStoreData: Boolean = false
    ) {
        // The context is captured and later cast to Activity, so callers must pass an Activity
        // here.
        startAssessmentHandler = { startAssessment(context) }
        this.requestCode = requestCode
        initialize(
            context,
            userName,
            password,
            procedureId,
            language,
            conversationData,
            theme,
            defaultAudio,
            onLoadComplete,
            onLoadError,
            doNotStoreData
        )
    }

    private fun initialize(
        context: Context,
        userName: String,
        password: String,
        procedureId: String,
        language: String = "",
        conversationData: String = "",
        theme: String = "",
        defaultAudio: String = "",
        onLoadComplete: (() -> Unit)? = null,
        onLoadError: ((Int) -> Unit)? = null,
        doNotStoreData: Boolean = false
    ) {
        this.procedureId = procedureId
        // An empty defaultAudio falls back to EvvavelActivity.DEFAULT_AUDIO_ON.
        this.defaultAudio = if (defaultAudio.isNotEmpty()) {
            defaultAudio
        } else {
            EvvavelActivity.DEFAULT_AUDIO_ON
        }
        userInfo = conversationData
        completeCallback = onLoadComplete
        errorCallback = onLoadError
        this.doNotStoreData = doNotStoreData

        // Callbacks are assigned above before these checks, so validation failures can reach
        // onLoadError. Empty credentials give UNKNOWN_ERROR. INVALID_LOGIN_PASSWORD_ERROR only
        // comes from the loader.
        if (userName.isEmpty() || password.isEmpty()) {
            errorCallback?.invoke(UNKNOWN_ERROR)
            return
        }

        if (this.procedureId.isEmpty()) {
            errorCallback?.invoke(INVALID_PROCEDURE_ID_ERROR)
            return
        }

        LibUtils.applicationContext = context.applicationContext
        AvatarSettings.setAvatarDefaults("Molly", "3", "1", "3")
        // This object is the loader's listener, so the outcome arrives in onGetAssessments or
        // onError.
        val sdkLoaderAssessment = SDKLoaderAssessment(context, this)
        sdkLoaderAssessment.getAssessments(userName, password, language, theme)
    }

    override fun onError(id: Int, message: String) {
        // Maps loader error ids to the public error codes
        when (id) {
            // Id 1 means a bad login, 3 a failed list load and 2 an expired session. Any other id
            // becomes UNKNOWN_ERROR, and the message text is not passed on.
            1 -> {
                errorCallback?.invoke(
                    INVALID_LOGIN_PASSWORD_ERROR
                )
            }

            3 -> {
                errorCallback?.invoke(
                    LOADING_ASSESSMENT_LIST_ERROR
                )
            }

            2 -> {
                errorCallback?.invoke(SESSION_EXPIRED_ERROR)
            }

            else -> {
                errorCallback?.invoke(UNKNOWN_ERROR)
            }
        }
    }

    override fun onGetAssessments() {
        try {
            // The state machine is recreated on each successful load before the checks below query
            // it through getInstance.
            EvvavelStateMachine.createNewInstance()
            val assessmentNames = EvvavelStateMachine.getInstance().assessmentNames
            // A null names list is not treated as empty and goes on to the procedure id check.
            if (assessmentNames != null && assessmentNames.size == 0) {
                errorCallback?.invoke(EMPTY_ASSESSMENT_LIST_ERROR)
                return
            }

            if (!EvvavelStateMachine.getInstance().containsProcedureID(procedureId)) {
                errorCallback?.invoke(INVALID_PROCEDURE_ID_ERROR)
                return
            }

            // onLoadComplete runs before the activity is launched.
            completeCallback?.invoke()

            // Clearing the handler means a repeated load callback without a new initialize reports
            // completion but launches nothing.
            startAssessmentHandler?.invoke()
            startAssessmentHandler = null
        } catch (e: Exception) {
            // Any exception here, including one from the start handler or a missing lateinit
            // value, is reported as LOADING_ASSESSMENT_LIST_ERROR.
            errorCallback?.invoke(LOADING_ASSESSMENT_LIST_ERROR)
        }
    }

    private fun startAssessment(context: Context) {
        // The extras match the launcher path's Bundle keys. FLAG_ACTIVITY_SINGLE_TOP reuses an
        // EvvavelActivity already on top instead of stacking a new one.
        val intent = Intent(context, EvvavelActivity::class.java)
        intent.putExtra(EvvavelActivity.USER_INFO, userInfo)
        intent.putExtra(EvvavelActivity.ASSESSMENT_PROCEDURE_ID, procedureId)
        intent.putExtra(EvvavelActivity.DEFAULT_AUDIO_EXTRA, defaultAudio)
        intent.putExtra(EvvavelActivity.HOST_APP_EXTRA, EvvavelActivity.HOST_APP_SDK)
        intent.putExtra(EvvavelActivity.DO_NOT_STORE_DATA, doNotStoreData)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        (context as Activity).startActivityForResult(intent, requestCode)
    }

    private fun startAssessment(launcher: ActivityResultLauncher<Bundle>) {
        // EvvavelActivityContract.createIntent copies this Bundle into the intent extras, so
        // EvvavelActivity sees the same keys as on the other path.
        val args = Bundle()
        args.putString(EvvavelActivity.USER_INFO, userInfo)
        args.putString(EvvavelActivity.ASSESSMENT_PROCEDURE_ID, procedureId)
        args.putString(EvvavelActivity.DEFAULT_AUDIO_EXTRA, defaultAudio)
        args.putString(EvvavelActivity.HOST_APP_EXTRA, EvvavelActivity.HOST_APP_SDK)
        args.putBoolean(EvvavelActivity.DO_NOT_STORE_DATA, doNotStoreData)

        launcher.launch(args)
    }
}
