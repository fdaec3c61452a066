package com.evvavel.videovisit

/**
 * The video call to join: the video service's session id and this user's token for it, set from
 * LibUtils.videoCallSession just before the call starts.
 */
object OpenTokConfig {
    /** The video service's key for this app; the setting evvavel.video.apiKey. */
    @JvmField
    var API_KEY: String = System.getProperty("evvavel.video.apiKey", "evvavel")
    @JvmField
    var SESSION_ID: String = ""
    @JvmField
    var TOKEN: String = ""
}
