/*
 * Serializable check-in response where both fields have defaults, so missing JSON keys still
 * decode.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClientCheckinRes(
    val status: String = "",
    val checkin: HomeProgramCheckinDto? = null,
)
