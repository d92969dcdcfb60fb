/*
 * Describes the JSON record for one client's channel as a kotlinx.serialization class that maps
 * snake_case keys to properties. Only the first four keys are required, and every other key falls
 * back to its default when absent.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The sessions key has no SerialName and is read under its property name; missing discipline keys
 * default to "OT", the streak to 0, and the next session and program to null.
 */
@Serializable
data class ClientChannelDto(
    @SerialName("patient_id")          val patientId: String,
    @SerialName("clinic_id")           val clinicId: String,
    @SerialName("client_display_name") val clientDisplayName: String,
    @SerialName("clinic_name")         val clinicName: String,
    @SerialName("clinic_phone")        val clinicPhone: String = "",
    @SerialName("clinic_address")      val clinicAddress: String = "",
    @SerialName("therapist_name")      val therapistName: String = "",
    @SerialName("primary_discipline")  val primaryDiscipline: String = "OT",
    @SerialName("active_disciplines")  val activeDisciplines: List<String> = listOf("OT"),
    @SerialName("next_session")        val nextSession: ClientChannelSessionItemDto? = null,
                                       val sessions: List<ClientChannelSessionItemDto> = emptyList(),
    @SerialName("active_program")      val activeProgram: ClientChannelProgramDto? = null,
    @SerialName("active_days_streak")  val activeDaysStreak: Int = 0,
)
