package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * status is "queued_offline" when the repository queued the session instead of sending it.
 */
@Serializable
data class VisionSessionRes(
    val status: String = "",
    @SerialName("awarded_xp") val awardedXp: Int = 0,
    val gamification: GamificationSummaryDto? = null,
)
