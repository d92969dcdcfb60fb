/*
 * Holds one session entry decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * onto the properties.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key takes its default, so an absent session_number yields
 * 1 while an absent total_sessions yields 0.
 */
@Serializable
data class ClientChannelSessionItemDto(
    val id: String,
    val discipline: String = "OT",
    @SerialName("therapist_name")
    val therapistName: String = "",
    @SerialName("session_number")
    val sessionNumber: Int = 1,
    @SerialName("total_sessions")
    val totalSessions: Int = 0,
    @SerialName("scheduled_date")
    val scheduledDate: String = "",
    @SerialName("scheduled_time")
    val scheduledTime: String = "",
    val status: String = "scheduled",
)
