// Stand-in for the video SDK (com.opentok.android), written from its callers in this project; it talks to the stubs/ video service.
package com.opentok.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * A video session. connect() asks the video service (setting evvavel.video.url, by default the
 * stubs/ backend's "video") for the session with the token: GET <url>/sessions/<id>?token=..
 * answers the streams already in it, {"streams":[{"streamId":..,"name":..}]}, or an error code.
 * The listener hears of it on the main thread: onConnected, then onStreamReceived for each
 * stream; onError when the service refuses or can't be reached.
 */
class Session private constructor(private val sessionId: String) {

    interface SessionListener {
        fun onConnected(session: Session)
        fun onDisconnected(session: Session)
        fun onStreamReceived(session: Session, stream: Stream)
        fun onStreamDropped(session: Session, stream: Stream)
        fun onError(session: Session, opentokError: OpentokError)
    }

    class Builder(context: Context, private val apiKey: String, private val sessionId: String) {
        fun build() = Session(sessionId)
    }

    private val main = Handler(Looper.getMainLooper())
    private var listener: SessionListener? = null
    @Volatile private var connected = false

    fun setSessionListener(listener: SessionListener?) {
        this.listener = listener
    }

    fun connect(token: String) {
        val base = System.getProperty("evvavel.video.url")
                ?: (System.getProperty("evvavel.api.url", "http://localhost:8086/").trimEnd('/') + "/video")
        Thread {
            try {
                val url = URL("$base/sessions/${URLEncoder.encode(sessionId, "UTF-8")}?token=${URLEncoder.encode(token, "UTF-8")}")
                val http = url.openConnection() as HttpURLConnection
                val code = http.responseCode
                if (code != 200) throw java.io.IOException("video service answered $code")
                val streams = JSONObject(http.inputStream.bufferedReader().readText()).getJSONArray("streams")
                main.post {
                    connected = true
                    listener?.onConnected(this)
                    for (i in 0 until streams.length()) {
                        val stream = streams.getJSONObject(i)
                        if (connected) listener?.onStreamReceived(this, Stream(stream.getString("streamId"), stream.optString("name")))
                    }
                }
            } catch (e: Exception) {
                main.post { listener?.onError(this, OpentokError(e.message ?: e.toString())) }
            }
        }.start()
    }

    /** Sends the publisher's camera and microphone into the session. */
    fun publish(publisher: PublisherKit) {
        check(connected) { "not connected" }
        publisher.publishing = true
    }

    /** Receives a stream of the session into the subscriber. */
    fun subscribe(subscriber: SubscriberKit) {
        check(connected) { "not connected" }
        subscriber.subscribed = true
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        main.post { listener?.onDisconnected(this) }
    }
}
