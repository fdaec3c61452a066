/*
 * Joins the video session and runs it through the Session.SessionListener callbacks. onConnected
 * publishes this device's camera, onStreamReceived subscribes to the first remote stream,
 * onStreamDropped clears it, and onError ends the screen through a dialog. The session lives from
 * onCreate to onDestroy. The publisher is created only after the session has connected, and at
 * most one subscriber is held at a time.
 */
package com.evvavel.videovisit

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.evvavel.R
import com.evvavel.databinding.ActivityEvvavelVideoCallBinding
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.Localization
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import timber.log.Timber

/**
 * The video visit: joins the session in [OpenTokConfig] with its token, shows this device's camera
 * in the small publisher view and the other party's video once their stream arrives; until then
 * the waiting message shows.
 */
class EvvavelVideoCallActivity : EvvavelBaseActivity(), Session.SessionListener {

    private lateinit var binding: ActivityEvvavelVideoCallBinding
    private var session: Session? = null
    private var publisher: Publisher? = null
    /**
     * Non-null exactly while a remote stream is shown; onStreamReceived checks it to keep to one
     * subscriber.
     */
    private var subscriber: Subscriber? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEvvavelVideoCallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.evvavelToolbar.title = getString(R.string.video_call)
        // Keeps the display from sleeping for as long as this screen is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The listener is set before connect, so every connection callback reaches this activity.
        session = Session.Builder(this, OpenTokConfig.API_KEY, OpenTokConfig.SESSION_ID).build().also {
            it.setSessionListener(this)
            it.connect(OpenTokConfig.TOKEN)
        }
    }

    override fun onDestroy() {
        // The listener is cleared before disconnect, so this activity stops being called back
        // while it is destroyed.
        session?.setSessionListener(null)
        session?.disconnect()
        session = null
        super.onDestroy()
    }

    override fun onConnected(session: Session) {
        Timber.d("Video session connected")
        // Built only once connected; its view then replaces the progress indicator before it is
        // published.
        val publisher = Publisher.Builder(this).build()
        this.publisher = publisher
        binding.publisherContainer.addView(publisher.view)
        binding.publisherProgressBar.visibility = View.GONE
        session.publish(publisher)
    }

    override fun onDisconnected(session: Session) {
        Timber.d("Video session disconnected")
    }

    override fun onStreamReceived(session: Session, stream: Stream) {
        // One other party is shown; a further stream waits until the shown one drops.
        if (subscriber != null) return
        val subscriber = Subscriber.Builder(this, stream).build()
        this.subscriber = subscriber
        session.subscribe(subscriber)
        binding.subscriberContainer.addView(subscriber.view)
        binding.waitingMessageText.visibility = View.GONE
    }

    override fun onStreamDropped(session: Session, stream: Stream) {
        // A drop of any other stream, such as one the guard above skipped, leaves the screen as it
        // is. A drop of the shown stream empties its container and brings the waiting message
        // back.
        if (subscriber?.stream?.streamId != stream.streamId) return
        binding.subscriberContainer.removeAllViews()
        subscriber = null
        binding.waitingMessageText.visibility = View.VISIBLE
    }

    override fun onError(session: Session, opentokError: OpentokError) {
        Timber.d("Video session error: %s", opentokError.message)
        // A finishing activity gets no dialog; otherwise the dialog's single button closes the
        // screen.
        if (isFinishing) return
        showSingleButtonDialog(Localization.getString("CONNECTION_ERROR"), opentokError.message, Localization.getString("OK")) {
            finishActivityAnimated()
        }
    }
}
