package com.evvavel.sdk.speechrecognition

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Streams the microphone's audio (AudioEmitter) to the speech recognition service and reports its
 * answers to the handlers, on the main thread.
 *
 * The service is at the setting evvavel.speech.url (by default the stubs/ backend's "speech").
 * Each recording is a stream with an id of its own: its audio goes in order, one POST of raw PCM
 * (16-bit little-endian, mono, 16 kHz) per read to <url>/<stream id>, and each answer is a
 * [RecognitionResponse] with the speech event the service saw (if any) in "event".
 */
class SpeechRecognizer {

    private val client = OkHttpClient()
    private val gson = Gson()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val pcm = "application/octet-stream".toMediaType()

    private var interimResultHandler: ((String, Boolean) -> Unit)? = null
    private var finalResultHandler: (() -> Unit)? = null
    private var errorHandler: (() -> Unit)? = null
    private var startOfSpeechTimeoutHandler: (() -> Unit)? = null
    private var endOfSpeechTimeoutHandler: (() -> Unit)? = null

    @Volatile private var connected = false
    private var sender: ExecutorService? = null
    private var audioEmitter: AudioEmitter? = null
    @Volatile private var streamUrl: String? = null

    /** The last recording as a WAV file; null before the first one. */
    var audioData: ByteArray? = null
        private set

    private val serviceUrl: String
        get() = System.getProperty("evvavel.speech.url")
                ?: (System.getProperty("evvavel.api.url", "http://localhost:8086/").trimEnd('/') + "/speech")

    fun onInterimResult(handler: (text: String, final: Boolean) -> Unit) { interimResultHandler = handler }
    fun onFinalResult(handler: () -> Unit) { finalResultHandler = handler }
    fun onError(handler: () -> Unit) { errorHandler = handler }
    fun onStartOfSpeechTimeout(handler: () -> Unit) { startOfSpeechTimeoutHandler = handler }
    fun onEndOfSpeechTimeout(handler: () -> Unit) { endOfSpeechTimeoutHandler = handler }

    fun isConnected() = connected

    /** Checks that the service answers; recognition can start once it does. */
    fun connect() {
        val executor = sender ?: Executors.newSingleThreadExecutor().also { sender = it }
        executor.execute {
            try {
                client.newCall(Request.Builder().url(serviceUrl).build()).execute().use {
                    connected = it.isSuccessful
                }
            } catch (e: Exception) {
                Timber.d(e, "Speech service unreachable")
            }
        }
    }

    fun start(language: String, allowManySpeakers: Boolean, phrases: List<String>) {
        stop()
        val executor = sender ?: return
        val url = serviceUrl.toHttpUrl().newBuilder().addPathSegment(UUID.randomUUID().toString())
                .addQueryParameter("language", language)
                .addQueryParameter("manySpeakers", allowManySpeakers.toString())
                .apply { phrases.forEach { addQueryParameter("phrase", it) } }
                .build().toString()
        streamUrl = url
        val emitter = AudioEmitter()
        audioEmitter = emitter
        emitter.start { buffer ->
            val chunk = buffer.copyOf()
            try {
                executor.execute { send(url, chunk) }
            } catch (e: java.util.concurrent.RejectedExecutionException) {
                // disconnected meanwhile
            }
        }
    }

    /** Ends the recording; its audio becomes [audioData]. */
    fun stop() {
        streamUrl = null
        val emitter = audioEmitter ?: return
        audioEmitter = null
        emitter.stop()
        audioData = emitter.getSoundTrack()
    }

    fun disconnect() {
        stop()
        connected = false
        sender?.shutdownNow()
        sender = null
    }

    private fun send(url: String, chunk: ByteArray) {
        if (streamUrl != url) return
        val answer = try {
            client.newCall(Request.Builder().url(url).post(chunk.toRequestBody(pcm)).build()).execute().use {
                if (!it.isSuccessful) throw java.io.IOException("speech service: ${it.code}")
                JsonParser.parseString(it.body!!.string()).asJsonObject
            }
        } catch (e: Exception) {
            Timber.d(e, "Speech service failed")
            if (streamUrl == url) {
                streamUrl = null
                mainHandler.post {
                    // Unless a new recording has started meanwhile, this one ends with the error.
                    if (streamUrl != null) return@post
                    stop()
                    errorHandler?.invoke()
                }
            }
            return
        }
        mainHandler.post {
            if (streamUrl != url) return@post
            // The service ends the stream with these: the recording ends before the answer is told.
            val event = answer.get("event")?.asString
            if (event == "END_OF_SPEECH_TIMEOUT" || event == "START_OF_SPEECH_TIMEOUT") stop()
            gson.fromJson(answer, RecognitionResponse::class.java).results.orEmpty().forEach { result ->
                val text = result.alternatives?.firstOrNull()?.transcript ?: return@forEach
                interimResultHandler?.invoke(text, result.isFinal)
                if (result.isFinal) finalResultHandler?.invoke()
            }
            when (event) {
                "END_OF_SPEECH_TIMEOUT" -> endOfSpeechTimeoutHandler?.invoke()
                "START_OF_SPEECH_TIMEOUT" -> startOfSpeechTimeoutHandler?.invoke()
            }
        }
    }
}
