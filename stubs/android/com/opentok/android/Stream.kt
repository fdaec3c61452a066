// Stand-in for the video SDK (com.opentok.android), written from its callers in this project.
package com.opentok.android

/** Someone's audio and video in a session. */
class Stream(val streamId: String, val name: String)
