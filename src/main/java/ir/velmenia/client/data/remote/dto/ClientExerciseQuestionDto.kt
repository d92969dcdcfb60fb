package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO for a question or reply on an exercise item of a home program.
 */
@Serializable
data class ClientExerciseQuestionDto(
    val id: String,
    @SerialName("home_program_id") val homeProgramId: String = "",
    @SerialName("exercise_item_id") val exerciseItemId: String = "",
    @SerialName("sender_role") val senderRole: String = "client",
    @SerialName("sender_name") val senderName: String = "",
    val message: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
