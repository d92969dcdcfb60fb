/*
 * Holds the JSON payload of a shared home-program plan, decoded by kotlinx.serialization, with
 * snake_case keys mapped onto camelCase properties through SerialName.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only public_token is required, and any other absent key takes its default, so a sparse payload
 * still decodes; an explicit JSON null for one of these non-nullable fields fails instead.
 */
@Serializable
data class StandalonePublicPlanDto(
    @SerialName("public_token") val publicToken: String,
    val discipline: String = "OT",
    @SerialName("clinic_name") val clinicName: String = "",
    @SerialName("clinic_phone") val clinicPhone: String = "",
    @SerialName("therapist_name") val therapistName: String = "",
    @SerialName("client_display_name") val clientDisplayName: String = "مراجع عزیز",
    @SerialName("frequency_label") val frequencyLabel: String = "",
    @SerialName("clinical_summary") val clinicalSummary: String = "",
    @SerialName("safety_red_flags") val safetyRedFlags: List<String> = emptyList(),
    val items: List<HomeProgramItemDto> = emptyList(),
    @SerialName("today_date") val todayDate: String = "",
    @SerialName("today_checkins") val todayCheckins: List<HomeProgramCheckinDto> = emptyList(),
    @SerialName("expires_at") val expiresAt: String = "",
)
