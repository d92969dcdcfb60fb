/*
 * Serializable request body for a client check-in, mapping Kotlin property names to snake_case
 * JSON keys.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * effortLevel and parentNote default to empty strings, so callers constructing a request may omit
 * them.
 */
@Serializable
data class ClientCheckinReq(
    @SerialName("exercise_item_id") val exerciseItemId: String,
    @SerialName("checkin_date") val checkinDate: String,
    val completed: Boolean,
    @SerialName("effort_level") val effortLevel: String = "",
    @SerialName("parent_note") val parentNote: String = "",
)
