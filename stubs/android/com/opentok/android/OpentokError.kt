// Stand-in for the video SDK (com.opentok.android), written from its callers in this project.
package com.opentok.android

class OpentokError(val message: String)
