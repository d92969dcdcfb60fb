/*
 * Describes a client's home program as decoded from JSON by kotlinx.serialization, mapping
 * snake_case keys onto fields and nesting item, check-in and question DTOs.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so payloads that omit those keys still decode, with
 * discipline falling back to "OT"; a missing id makes decoding fail.
 */
@Serializable
data class ClientChannelProgramDto(
    val id: String,
    @SerialName("share_token") val shareToken: String = "",
    val discipline: String = "OT",
    @SerialName("frequency_label") val frequencyLabel: String = "",
    @SerialName("safety_red_flags") val safetyRedFlags: List<String> = emptyList(),
    val items: List<HomeProgramItemDto> = emptyList(),
    @SerialName("today_checkins") val todayCheckins: List<HomeProgramCheckinDto> = emptyList(),
    val questions: List<ClientExerciseQuestionDto> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
)
