/*
 * Serializable description of one metric: the landmark indices, start and target angles in
 * degrees, a tolerance and a direction.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON that lacks a key still decodes; the three angle fields use
 * snake_case JSON keys.
 */
@Serializable
data class VisionPrimaryMetricDto(
    val kind: String = "joint_angle_3d",
    val side: String = "",
    val landmarks: List<Int> = emptyList(),
    @SerialName("start_angle_deg") val startAngleDeg: Float = 0f,
    @SerialName("target_angle_deg") val targetAngleDeg: Float = 0f,
    @SerialName("tolerance_deg") val toleranceDeg: Float = 15f,
    val direction: String = "increase",
)
