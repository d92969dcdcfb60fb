/*
 * Holds one exercise's vision-tracking summary as a serializable record, mapping each Kotlin
 * property to a snake_case JSON key.
 */
package ir.velmenia.client.vision

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that omits keys still succeeds: strings become
 * empty, numbers zero, the map empty, completed false, and hud and modality fall back to "coach"
 * and "pose". Completed has no SerialName, so its JSON key is its own name.
 */
@Serializable
data class VisionDigestJson(
    @SerialName("client_session_id") val clientSessionId: String = "",
    @SerialName("exercise_item_id") val exerciseItemId: String = "",
    @SerialName("checkin_date") val checkinDate: String = "",
    @SerialName("hud_mode_used") val hudModeUsed: String = "coach",
    @SerialName("modality_used") val modalityUsed: String = "pose",
    @SerialName("target_reps") val targetReps: Int = 0,
    @SerialName("completed_reps") val completedReps: Int = 0,
    @SerialName("valid_hold_ms_avg") val validHoldMsAvg: Int = 0,
    @SerialName("form_quality_score") val formQualityScore: Int = 0,
    @SerialName("rom_peak_deg") val romPeakDeg: Float = 0f,
    @SerialName("compensation_counts") val compensationCounts: Map<String, Int> = emptyMap(),
    @SerialName("duration_active_sec") val durationActiveSec: Int = 0,
    val completed: Boolean = false,
)
