// Stand-in for the video SDK (com.opentok.android), written from its callers in this project.
package com.opentok.android

import android.content.Context
import android.graphics.Color
import android.view.View

/** Another party's stream; its view shows their video (here a plain view). */
open class SubscriberKit(context: Context, val stream: Stream) {
    var subscribed = false
        internal set
    val view: View = View(context).apply { setBackgroundColor(Color.BLACK) }
}

class Subscriber private constructor(context: Context, stream: Stream) : SubscriberKit(context, stream) {
    class Builder(private val context: Context, private val stream: Stream) {
        fun build() = Subscriber(context, stream)
    }
}
