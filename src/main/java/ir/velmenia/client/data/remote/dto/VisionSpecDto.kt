/*
 * Describes how an exercise is tracked, decoded from JSON whose snake_case keys map onto these
 * properties. Every field has a default, so keys missing from the payload fall back to those
 * values. The derived flags decide whether camera or sensor tracking can run, and the modality
 * also picks a Persian-language action label.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Vision spec of an exercise: tracking modality, targets and the metric that drives play.
 */
@Serializable
data class VisionSpecDto(
    @SerialName("schema_version")
    val schemaVersion: Int = 1,
    val modality: String = "none",
    @SerialName("camera_position")
    val cameraPosition: String = "",
    @SerialName("hud_default")
    val hudDefault: String = "coach",
    @SerialName("target_reps")
    val targetReps: Int = 10,
    @SerialName("target_sets")
    val targetSets: Int = 1,
    @SerialName("hold_ms")
    val holdMs: Int = 1500,
    @SerialName("rest_between_sets_sec")
    val restBetweenSetsSec: Int = 20,
    @SerialName("min_confidence")
    val minConfidence: Float = 0.55f,
    @SerialName("primary_metric")
    val primaryMetric: VisionPrimaryMetricDto? = null,
    @SerialName("compensation_guards")
    val compensationGuards: List<VisionCompensationGuardDto> = emptyList(),
    @SerialName("play_target")
    val playTarget: VisionPlayTargetDto? = null,
) {
    /** True for a camera modality whose primary metric has at least two landmarks. */
    val isCameraSupported: Boolean
        get() =
            (modality == "pose" || modality == "hand" || modality == "pose_hand_alternating" || modality == "face") &&
                primaryMetric != null &&
                primaryMetric.landmarks.size >= 2

    /**
     * Unlike isCameraSupported, this ignores landmark count and accepts any non-blank modality
     * except "none". For example, "imu" with a primary metric that has zero landmarks is true here
     * but false for the camera check.
     */
    val isSensorSupported: Boolean
        get() = modality != "none" && modality.isNotBlank() && primaryMetric != null

    /**
     * Only the five listed modalities get their own label. Every other value, including "pose",
     * "pose_hand_alternating", "none" and unknown strings, gets the else label.
     */
    fun modalityActionLabelFa(): String = when (modality) {
        "hand" -> "دوربین هوشمند دست"
        "face" -> "دوربین صورت و گردن"
        "imu" -> "سنسور حرکتی هوشمند"
        "touch" -> "بوم پیش\u200cنوشتاری هوشمند"
        "audio_dsp" -> "دستیار صوتی هوشمند"
        else -> "دوربین هوشمند"
    }
}
