/*
 * Serializable guard record whose every field has a default, so kotlinx decoding fills any absent
 * JSON key; maximum deviation defaults to 18.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionCompensationGuardDto(
    val id: String = "",
    val kind: String = "segment_tilt_deg",
    val landmarks: List<Int> = emptyList(),
    @SerialName("max_deviation_deg") val maxDeviationDeg: Float = 18f,
    @SerialName("cue_fa") val cueFa: String = ""
)
