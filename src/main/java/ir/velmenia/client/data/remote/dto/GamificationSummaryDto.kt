package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The patient's XP, level and streak. Level is one plus whole blocks of 150 XP, and
 * nextLevelXp the XP at the top of that level (see ClientPortalRepository's optimistic grant).
 */
@Serializable
data class GamificationSummaryDto(
    @SerialName("total_xp") val totalXp: Long = 0,
    val level: Int = 1,
    @SerialName("next_level_xp") val nextLevelXp: Long = 150,
    @SerialName("current_streak") val currentStreak: Int = 0,
    @SerialName("grace_days_remaining") val graceDaysRemaining: Int = 0,
)
