// Stand-in for the video SDK (com.opentok.android), written from its callers in this project.
package com.opentok.android

import android.content.Context
import android.graphics.Color
import android.view.View

/** The camera and microphone of this device; its view is the camera preview (here a plain view). */
open class PublisherKit(context: Context) {
    var publishing = false
        internal set
    val view: View = View(context).apply { setBackgroundColor(Color.DKGRAY) }
}

class Publisher private constructor(context: Context) : PublisherKit(context) {
    class Builder(private val context: Context) {
        fun build() = Publisher(context)
    }
}
