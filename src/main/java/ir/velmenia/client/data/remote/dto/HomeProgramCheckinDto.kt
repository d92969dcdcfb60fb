/*
 * Holds one home-program check-in decoded from snake_case JSON keys; every field has a default, so
 * absent keys decode to empty strings or false.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeProgramCheckinDto(val id: String = "", @SerialName("home_program_id") val homeProgramId: String = "", @SerialName("exercise_item_id") val exerciseItemId: String = "", @SerialName("item_id") val itemId: String = "", @SerialName("checkin_date") val checkinDate: String = "", val completed: Boolean = false, @SerialName("effort_level") val effortLevel: String = "", @SerialName("parent_note") val parentNote: String = "", @SerialName("client_note") val clientNote: String = "") {

    /**
     * Blank includes whitespace: exerciseItemId "  " with itemId "e7" yields "e7"; when both are
     * blank, itemId's blank value is returned.
     */
    fun resolvedItemId(): String = if (exerciseItemId.isBlank()) itemId else exerciseItemId
}
