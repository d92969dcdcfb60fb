/*
 * Describes a vision play target decoded from JSON, mapping snake_case keys to properties.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults during decoding.
 */
@Serializable
data class VisionPlayTargetDto(
    val style: String = "reach_ring",
    @SerialName("anchor_landmark") val anchorLandmark: Int = 15,
    @SerialName("target_zone_norm") val targetZoneNorm: List<Float> = listOf(0.5f, 0.25f, 0.16f),
)
