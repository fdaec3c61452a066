/*
 * Gson model for one candidate transcript and the confidence score reported for it.
 */
package com.evvavel.sdk.speechrecognition

import com.google.gson.annotations.SerializedName

data class RecognitionResponseResultAlternative(@SerializedName("transcript") val transcript: String,@SerializedName("confidence") val confidence: Float)
