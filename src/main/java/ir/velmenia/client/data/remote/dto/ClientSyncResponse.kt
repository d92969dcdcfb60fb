package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Sync Snapshot
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data class ClientSyncResponse(
    val phone:         String                  = "",
    @SerialName("today_date")
    val todayDate:     String                  = "",
    @SerialName("server_time")
    val serverTime:    String                  = "",
    val channels:      List<ClientChannelDto>  = emptyList(),
    val notifications: List<ClientNotificationDto> = emptyList(),
    val gamification: GamificationSummaryDto? = null,
)
