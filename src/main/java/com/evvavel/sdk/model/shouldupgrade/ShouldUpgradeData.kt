package com.evvavel.sdk.model.shouldupgrade

import com.google.gson.annotations.SerializedName

/**
 * Holds the single boolean that Gson reads from the "shouldUpgrade" key.
 */
data class ShouldUpgradeData(
    @SerializedName("shouldUpgrade")
    val shouldUpgrade: Boolean
)
