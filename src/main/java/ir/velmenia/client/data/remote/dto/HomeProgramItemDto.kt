/*
 * Holds one home exercise decoded from snake_case JSON, where every field except id has a default,
 * and resolves home-specific text and equipment before the general values.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding {"id":"a"} gives blank strings, durationSec 0, grade standard and no visionSpec.
 */
@Serializable
data class HomeProgramItemDto(
    val id: String,
    @SerialName("home_title") val homeTitle: String = "",
    val title: String = "",
    @SerialName("home_instructions") val homeInstructions: String = "",
    val instructions: String = "",
    @SerialName("dosage_label") val dosageLabel: String = "",
    @SerialName("duration_sec") val durationSec: Int = 0,
    @SerialName("home_equipment_alt") val homeEquipmentAlt: List<String> = emptyList(),
    @SerialName("home_equipment") val homeEquipment: List<String> = emptyList(),
    @SerialName("safety_warning") val safetyWarning: String = "",
    @SerialName("helper_tip") val helperTip: String = "",
    val grade: String = "standard",
    @SerialName("vision_spec") val visionSpec: VisionSpecDto? = null,
) {
    /** Prefers the home title, then the plain title, then a generic label. */
    fun resolvedTitle(): String = homeTitle.ifBlank { title }.ifBlank { "تمرین خانگی" }

    /**
     * Whitespace-only home text also falls back; if both are blank the result is empty, with no
     * generic label.
     */
    fun resolvedInstructions(): String = homeInstructions.ifBlank { instructions }

    /**
     * Tests emptiness only, so an alt list of blank entries still wins.
     */
    fun resolvedEquipment(): List<String> =
        homeEquipmentAlt.ifEmpty { homeEquipment }
}
