package com.evvavel.sdk.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.evvavel.sdk.utils.WebSettingsUtils
import kotlin.math.roundToInt

/**
 * The Evvavel avatar view.
 * This class is responsible for the actual presentation of the html page that will render the avatar.
 *
 * @property AVATAR_BRIDGE_URL the url to the local avatar html page.
 * @property AVATAR_SCALE the scale at which the avatar should be showed.
 * @property AVATAR_VID_EID_LID 'setVID_EID_LID' the javascript name for the setting the avater SDK configuration paramerters.
 * @property AVATAR_SET_SCALE 'setScale' the javascript name for the setting the avatar scale.
 * @property AVATAR_SECRET_PHRASE 'setSecretPhrase' the javascript name for the setting the secret phrase.
 * @property AVATAR_SET_HOST_VOLUME 'setHostVolume' the javascript name for the setting the volume of the avater audio
 * @property AVATAR_PAUSE_PLAY_FNC 'pauseAudio' the javascript name for the for pausing the current audio
 * @property AVATAR_RESUME_PLAY_FNC 'resumeAudio' the javascript name for the for resuming the current audio
 * @property AVATAR_LOAD_BY_URL 'loadAvatarByUrl' the javascript name for loading the avatar with a given url
 * @property MAKE_AVATAR_STATIC 'makeAvatarStatic' the javascript name for making the avatar static (stop all animations)
 * @property CLEAR_AVATAR_TO_DEFAULT 'clearAvatarToDefault' the javascript name for clearing avatar to default
 * @property AVATAR_SAY_PLAY_FNC 'say' the javascript name for saying a given text.
 * @property AVATAR_SAY_BY_URL_FNC 'say_by_url' the javascript name for playing a given audio file (url)
 * @property AVATAR_STOP_PLAY_FNC 'stopPlay' the javascript name for stopping the currently playing audio
 * @property TRIGGER_AVATAR_PAUSE_REQUIRED 'triggerAvatarPauseRequired' the javascript name for triggering avatar pause event
 * @constructor Create empty Evvavel avatar WebView
 */
internal class EvvavelAvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : WebView(context, attrs, defStyle, defStyleRes) {

    /**
     * Companion object
     */
    companion object {
        private const val AVATAR_BRIDGE_URL = "file:///android_asset/AvatarView.html"

        private const val AVATAR_SCALE = 0.625f

        private const val AVATAR_VID_EID_LID = "setVID_EID_LID"
        private const val AVATAR_SET_SCALE = "setScale"
        private const val AVATAR_SECRET_PHRASE = "setSecretPhrase"
        private const val AVATAR_SET_HOST_VOLUME = "setHostVolume"
        private const val AVATAR_PAUSE_PLAY_FNC = "pauseAudio"
        private const val AVATAR_RESUME_PLAY_FNC = "resumeAudio"
        private const val AVATAR_LOAD_BY_URL = "loadAvatarByUrl"
        private const val AVATAR_SAY_PLAY_FNC = "say"
        private const val AVATAR_SAY_BY_URL_FNC = "say_by_url"
        private const val AVATAR_STOP_PLAY_FNC = "stopPlay"
        private const val MAKE_AVATAR_STATIC = "makeAvatarStatic"
        private const val CLEAR_AVATAR_TO_DEFAULT = "clearAvatarToDefault"
        private const val TRIGGER_AVATAR_PAUSE_REQUIRED = "triggerAvatarPauseRequired"

        /**
         * Get the amount of time that is needed to read a given text
         *
         * @param text the text that we need to calculate the needed read time for.
         * @return the needed time.
         */
        fun getTextReadWaitTime(text : String) : Int {

            //[letters / (5 letters / word) / (180 words / minute) in ms + 500 ms + 500 ms]
            return (text.length / 5f / 180f * 60 * 1000 + 500f + 500f).roundToInt()
        }

    }

    /**
     * Web interface - this will be used by the avatar html in order to communicate with the Evvavel SDK
     */
    private inner class WebInterface {
        @JavascriptInterface
        fun onPageLoaded() {
            this@EvvavelAvatarView.post {
                onPageLoadedListener?.let{it()}
            }
        }
        @JavascriptInterface
        fun onAvatarError() {
            this@EvvavelAvatarView.post {
                onAvatarErrorListener?.let{it()}
            }
        }
        @JavascriptInterface
        fun onAvatarLoadedError() {
            this@EvvavelAvatarView.post {
                onAvatarLoadedErrorListener?.let{it()}
            }
        }
        @JavascriptInterface
        fun onAvatarLoaded() {
            this@EvvavelAvatarView.post {
                onAvatarLoadedListener?.let{it()}
            }
        }
        @JavascriptInterface
        fun onSpeechStarted() {
            this@EvvavelAvatarView.post {
                onSpeechStartedListener?.let{it()}
            }
        }
        @JavascriptInterface
        fun onSpeechFinished() {
            this@EvvavelAvatarView.post {
                onSpeechFinishedListener?.let{it()}
            }
        }
        @JavascriptInterface
        fun onAvatarPauseRequired() {
            this@EvvavelAvatarView.post {
                onAvatarPauseRequiredListener?.let{it()}
            }
        }
    }

    private var onPageLoadedListener: (() -> Unit)? = null
    private var onAvatarErrorListener: (() -> Unit)? = null
    private var onAvatarLoadedErrorListener: (() -> Unit)? = null
    private var onAvatarLoadedListener: (() -> Unit)? = null
    private var onSpeechStartedListener: (() -> Unit)? = null
    private var onSpeechFinishedListener: (() -> Unit)? = null
    private var onAvatarPauseRequiredListener: (() -> Unit)? = null

    init {
        settings.javaScriptEnabled = true

        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true

        WebSettingsUtils.handleWebSettings_setAppCachePath(settings, context.cacheDir.absolutePath)

        settings.mediaPlaybackRequiresUserGesture = false

        // Transparent background for the avatar page
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Start the avatar view html page
     *
     */
    fun start() {
        loadUrl(AVATAR_BRIDGE_URL)

        // Expose the web interface to the page's javascript as "Android"
        addJavascriptInterface(WebInterface(), "Android")
    }

    /**
     * Load the avatar by a given Avatar URL
     *
     * @param url the avatar url to load
     */
    fun loadAvatarByUrl(url: String) {
        callJavaScript(AVATAR_LOAD_BY_URL, url, AVATAR_SCALE.toString())
    }

    /**
     * Make the loaded avatar static - stop all animations.
     *
     */
    fun makeAvatarStatic() {
        callJavaScript(MAKE_AVATAR_STATIC)
    }

    /**
     * Clearing the avatar to it's default form.
     *
     */
    fun clearAvatarToDefault() {
        callJavaScript(CLEAR_AVATAR_TO_DEFAULT)
    }

    /**
     * Saying a given text asynchronously
     *
     * @param filePath the file path of the audio containing the text to say
     */
    fun sayByUrl(filePath : String) {
        callJavaScript(AVATAR_SAY_BY_URL_FNC, filePath)
    }

    /**
     * Pausing the currently playing audio.
     *
     */
    fun pauseAudio() {
        callJavaScript(AVATAR_PAUSE_PLAY_FNC)
    }

    /**
     * Resuming the currently paused audio.
     *
     */
    fun resumeAudio() {
        callJavaScript(AVATAR_RESUME_PLAY_FNC)
    }

    /**
     * Stopping the currently playing audio
     *
     */
    fun stopAudio() {
        callJavaScript(AVATAR_STOP_PLAY_FNC)
    }

    /**
     * Setting the avatar's the volume.
     *
     * @param volume the volume amount.
     */
    fun setHostVolume(volume : Int) {
        callJavaScript(AVATAR_SET_HOST_VOLUME, volume)
    }

    /**
     * Trigger the pause required javascript functionality.
     *
     */
    fun triggerAvatarPauseRequired() {
        callJavaScript(TRIGGER_AVATAR_PAUSE_REQUIRED)
    }

    /**
     * Calling a given javascript function of the class avatar html page.
     * It contains of making the calling of the javascript functions in a safe manner so the app will not crash.
     *
     * @param methodName the javascript method name to call.
     * @param params the method parameters.
     */
    private fun callJavaScript(methodName: String, vararg params: Any) {
        val argsVal = StringBuilder()
        argsVal.append("javascript:try{")
        argsVal.append(methodName)
        argsVal.append("(")
        var sep = ""
        for (p in params) {
            argsVal.append(sep)
            val isString = p is String
            if (isString) {
                argsVal.append("\"")
            }
            // Escape string arguments so they stay inside the javascript string literal
            argsVal.append(if (isString) p.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") else p)
            if (isString) {
                argsVal.append("\"")
            }
            sep = ","
        }
        argsVal.append(")}catch(error){console.error(error.message);}")

        // A javascript: address is percent-decoded before it runs, so a literal % is escaped.
        val methodCall = argsVal.toString().replace("%", "%25")
        loadUrl(methodCall)
    }

    /**
     * Setting a listener to be called when the avatar page finished loading.
     *
     * @param onPageLoadedListener the listener to be called.
     */
    fun onPageLoaded(onPageLoadedListener: () -> Unit) {
        this.onPageLoadedListener = onPageLoadedListener
    }

    /**
     * Setting a listener to be called when an avatar error occurred.
     *
     * @param onAvatarErrorListener the listener to be called.
     */
    fun onAvatarError(onAvatarErrorListener: () -> Unit) {
        this.onAvatarErrorListener = onAvatarErrorListener
    }

    /**
     * Setting a listener to be called when an avatar error occurred while loading.
     *
     * @param onAvatarLoadedErrorListener the listener to be called.
     */
    fun onAvatarLoadedError(onAvatarLoadedErrorListener: () -> Unit) {
        this.onAvatarLoadedErrorListener = onAvatarLoadedErrorListener
    }

    /**
     * Setting a listener to be called when the avatar has been correctly loaded.
     *
     * @param onAvatarLoadedListener the listener to be called.
     */
    fun onAvatarLoaded(onAvatarLoadedListener: () -> Unit) {
        this.onAvatarLoadedListener = onAvatarLoadedListener
    }

    /**
     * Setting a listener to be called when the avatar started to play it's audio.
     *
     * @param onSpeechStartedListener the listener to be called.
     */
    fun onSpeechStarted(onSpeechStartedListener: () -> Unit) {
        this.onSpeechStartedListener = onSpeechStartedListener
    }

    /**
     * Setting a listener to be called when the avatar finished playing it's audio.
     *
     * @param onSpeechFinishedListener the listener to be called.
     */
    fun onSpeechFinished(onSpeechFinishedListener: () -> Unit) {
        this.onSpeechFinishedListener = onSpeechFinishedListener
    }

    /**
     * Setting a listener to be called when the avatar started the pause required functionality.
     *
     * @param onAvatarPauseRequiredListener the listener to be called.
     */
    fun onAvatarPauseRequired(onAvatarPauseRequiredListener: () -> Unit) {
        this.onAvatarPauseRequiredListener = onAvatarPauseRequiredListener
    }

}
