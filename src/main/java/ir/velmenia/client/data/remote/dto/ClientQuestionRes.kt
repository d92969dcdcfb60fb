/*
 * Response with a status and an optional question; either field missing from the JSON decodes to
 * its default.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClientQuestionRes(
    val status: String = "",
    val question: ClientExerciseQuestionDto? = null
)
