/*
 * Request body for one item's check-in, encoded with kotlinx serialization under snake_case JSON
 * keys; effort level and client note default to empty strings.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StandaloneCheckinReq(
    @SerialName("item_id") val itemId: String,
    @SerialName("checkin_date") val checkinDate: String,
    val completed: Boolean,
    @SerialName("effort_level") val effortLevel: String = "",
    @SerialName("client_note") val clientNote: String = ""
)
