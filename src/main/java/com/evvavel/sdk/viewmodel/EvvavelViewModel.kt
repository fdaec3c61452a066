/*
 * Runs the SDK's network calls on the IO dispatcher and hands each outcome either to one-shot
 * LiveData events or back to the shared EvvavelStateMachine. Results meant for the state machine
 * go in as a one-entry map under "__server_response", and that call is always made on the main
 * thread. Every request reads the bearer token again from LibUtils at call time. Errors recognised
 * by isUnauthorizedError become the inherited session-expired event, and other errors are handled
 * per method. The progress-bar flag and the session-expired event come from EvvavelBaseViewModel.
 */
package com.evvavel.sdk.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.evvavel.sdk.logic.StateAction
import com.evvavel.sdk.net.EvvavelApi
import com.evvavel.sdk.utils.ConversationsAndSettings
import com.evvavel.sdk.utils.LibUtils
import com.evvavel.sdk.utils.EvvavelStateMachine
import com.evvavel.sdk.utils.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.util.ArrayList
import java.util.HashMap

class EvvavelViewModel(): EvvavelBaseViewModel() {

    companion object {
        /**
         * Wraps one key and value in the map form that receivedResult takes, e.g.
         * ("__server_response", "success") gives {"__server_response"="success"}.
         */
        internal fun getStateMachineResultMap(key:String, result:String):HashMap<String, String> {
            val resultMap: HashMap<String, String> = HashMap()
            resultMap[key] = result
            return resultMap
        }
    }
    /**
     * Posts the same params list that getDynamicState was given, so observers can tell which
     * request failed.
     */
    internal val _onGetDynamicStateFailed = SingleLiveEvent<ArrayList<String>>()
    val onGetDynamicStateFailed: LiveData<ArrayList<String>>
        get() = _onGetDynamicStateFailed

    internal val _onInterimReportSuccess = SingleLiveEvent<Any>()
    val onInterimReportSuccess: LiveData<Any>
        get() = _onInterimReportSuccess

    internal val _onGetConversationResult = SingleLiveEvent<Result<String>>()
    val onGetConversationResult: LiveData<Result<String>>
        get() = _onGetConversationResult


    internal val _onSymptomCheckerOutcomeResult = SingleLiveEvent<String>()
    val onSymptomCheckerOutcomeResult: LiveData<String>
        get() = _onSymptomCheckerOutcomeResult

    /**
     * Only getDynamicState sets this to true, after it refreshes the conversations, and nothing in
     * this class sets it back to false.
     */
    var shouldUpdateConversationsList: Boolean = false

    /** True while the current state waits for the user's answer. */
    fun isUserInputRequired(): Boolean = EvvavelStateMachine.getInstance().getIsCurrentStateUserInput()

    fun getDynamicState(params:ArrayList<String>) {
        viewModelScope.launch {
            // This runs before the switch to IO, on viewModelScope's main dispatcher, so setting
            // the value directly is allowed here.
            _progressBarVisible.value = true
            withContext(Dispatchers.IO){
                try {
                    // Serialises the list as a JSON array string, e.g. ["a","b"] becomes
                    // "[\"a\",\"b\"]", and sends it as the request's argument.
                    val jsonArray = Gson().toJson(params)
                    val serverResponse=EvvavelApi.getServiceWithAuthenticator().getDynamicState(jsonArray, LibUtils.readToken().getAccessTokenBearer()!!)

                    // The first param decides whether the cached conversations are refreshed. An
                    // empty list throws here after the server call, and the outer catch turns that
                    // into a failure event.
                    if (StateAction.shouldUpdateConversationsList(params[0])) {
                        // The inner try means a failed conversations refresh is only printed and
                        // does not stop the state response from being delivered.
                        try {
                            val conversationsResponse =
                                EvvavelApi.getServiceWithAuthenticator()
                                    .getConversations(
                                        LibUtils.readToken().getAccessTokenBearer()!!
                                    )
                            shouldUpdateConversationsList = true
                            // Stores the response in the shared ConversationsAndSettings holder.
                            ConversationsAndSettings.conversationsJSON =
                                conversationsResponse


                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Switches back to main because setting the value directly and driving the
                    // state machine both happen there.
                    withContext(Dispatchers.Main){
                        _progressBarVisible.value = false
                        // TODO: Use a SingleLiveEvent for the following lines below?
                        val resultMap:HashMap<String, String> = getStateMachineResultMap("__server_response", serverResponse)
                        EvvavelStateMachine.getInstance().receivedResult(resultMap)
                    }
                }
                catch (e: Exception) {
                    // Uses postValue because this line still runs on the IO thread.
                    _progressBarVisible.postValue(false)
                    if (isUnauthorizedError(e)) {
                        _onSessionExpired.postCall()
                    } else {
                        _onGetDynamicStateFailed.postValue(params)
                    }
                }
            }
        }

    }


    /**
     * Sends the report without waiting for a result. Failures are only printed, and no event or
     * state-machine result follows.
     */
    fun sendAssessmentFinalReport(resultJson:String){
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    EvvavelApi.getServiceWithAuthenticator().sendAssessmentReport(resultJson, LibUtils.readToken().getAccessTokenBearer()!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }

    fun storeAudioBinary(fileName:String, audioBytes:ByteArray){
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // Removes every "filename:" from the name, e.g. "filename:rec1.wav" becomes
                    // "rec1.wav". The stripped name is used both as the text part and as the
                    // form-data file name.
                    val searchString="filename:"
                    val mFilename = fileName.replace(searchString, "")
                    //1. Create a descriptor for file name
                    val filename =
                            RequestBody.create("text/plain".toMediaTypeOrNull(), mFilename)
                    //2. Create Request body for the file
                    val requestFile =
                            RequestBody.create("audio/wav".toMediaTypeOrNull(), audioBytes)

                    //3. Create a multi part body with the previous 2
                    val body = MultipartBody.Part.createFormData("data", mFilename, requestFile)

                    // Only the upload is guarded here, so an error while building the multipart
                    // body is not caught by this block.
                    try {
                        EvvavelApi.getServiceWithAuthenticator().storeAudioBinary(filename, body, LibUtils.readToken().getAccessTokenBearer()!!)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
    }



    /**
     * With calledByAssessment true, the state machine is resumed and no success event fires. With
     * it false, only the success event can fire.
     */
    fun sendAssessmentInterimReport(report:String, calledByAssessment: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    EvvavelApi.getServiceWithAuthenticator().sendAssessmentReport(report, LibUtils.readToken().getAccessTokenBearer()!!)
                    // Reached only when sendAssessmentReport returns without throwing.
                    if (!calledByAssessment) _onInterimReportSuccess.postCall()

                } catch (e: Exception) {
                    if (isUnauthorizedError(e)) {
                        _onSessionExpired.postCall()
                    }
                }

                // Sits after the try/catch, so the state machine receives "success" even when the
                // report call failed, including on session expiry.
                if (calledByAssessment) {
                    withContext(Dispatchers.Main){
                        val resultMap = getStateMachineResultMap("__server_response", "success")
                        // TODO: Use a SingleLiveEvent for the following line below?
                        EvvavelStateMachine.getInstance().receivedResult(resultMap)
                    }
                }
            }

        }
    }


    /**
     * Sends the fetched conversation to the state machine. Other errors send "failure", but on
     * session expiry the state machine receives nothing.
     */
    fun requestForInnerConversation(conversationID: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val innerConversationString =
                            EvvavelApi.getServiceWithAuthenticator()
                                    .getConversation(conversationID, LibUtils.readToken().getAccessTokenBearer()!!)
                    withContext(Dispatchers.Main){
                        val resultMap = getStateMachineResultMap("__server_response", innerConversationString)
                        // TODO: Use a SingleLiveEvent for the following line below?
                        EvvavelStateMachine.getInstance().receivedResult(resultMap)
                    }
                } catch (e: Exception) {
                    if (isUnauthorizedError(e)) {
                        _onSessionExpired.postCall()
                    } else {
                        withContext(Dispatchers.Main){
                            val resultMap = getStateMachineResultMap("__server_response", "failure")
                            // TODO: Use a SingleLiveEvent for the following line below?
                            EvvavelStateMachine.getInstance().receivedResult(resultMap)
                        }
                    }

                }
            }
        }
    }

    /**
     * Delivers the outcome through onGetConversationResult as Success or Error, except on session
     * expiry, which posts only the session event.
     */
    fun getConversation(procedureId: String){
        viewModelScope.launch {
            _progressBarVisible.value = true
            withContext(Dispatchers.IO){
                try {
                    val conversationJSONString= EvvavelApi.getServiceWithAuthenticator().getConversation(procedureId, LibUtils.readToken().getAccessTokenBearer()!!)
                    _onGetConversationResult.postValue(Result.Success(conversationJSONString))

                } catch (e: Exception) {
                    if (isUnauthorizedError(e)) {
                        _onSessionExpired.postCall()
                    } else {
                        _onGetConversationResult.postValue(Result.Error(e))
                    }

                }
            }
        }
    }

    fun getSymptomCheckerOutcomeResult() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Starts empty so a failed call still posts one value, an empty string, and
                // observers are told either way.
                var symCheckOutcome = ""
                try {
                    symCheckOutcome = EvvavelApi.getServiceWithAuthenticator().getSymptomCheckerOutcomeResult(
                            LibUtils.readToken().getAccessTokenBearer()!!
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                _onSymptomCheckerOutcomeResult.postValue(symCheckOutcome)
            }
        }
    }

    /**
     * Error is a Result<Nothing>, so thanks to the out variance it fits any Result<T>, such as the
     * Result<String> LiveData above.
     */
    sealed class Result<out R> {
        data class Success<out T>(val data: T) : Result<T>()
        data class Error(val exception: Exception) : Result<Nothing>()
    }
}
