/*
 * Gson model for one recognition result: whether it is final, plus its candidate transcripts.
 */
package com.evvavel.sdk.speechrecognition

import com.google.gson.annotations.SerializedName

data class RecognitionResponseResult(
        @SerializedName("isFinal") val isFinal: Boolean,
        @SerializedName("alternatives") val alternatives: List<RecognitionResponseResultAlternative>)
