package com.evvavel.sdk.model.shouldupgrade

import com.google.gson.annotations.SerializedName

/**
 * Pairs a status block with its upgrade flag, which Gson reads from the "status" and "data" keys.
 */
data class ShouldUpgradeResult(
    @SerializedName("status")
    val status: ShouldUpgradeStatus,
    @SerializedName("data")
    val data: ShouldUpgradeData
)
