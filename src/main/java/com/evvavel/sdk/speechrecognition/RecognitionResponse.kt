/*
 * Gson model for the top-level speech recognition response and its list of results.
 */
package com.evvavel.sdk.speechrecognition

import com.google.gson.annotations.SerializedName

data class RecognitionResponse(@SerializedName("results") val results: List<RecognitionResponseResult>)
