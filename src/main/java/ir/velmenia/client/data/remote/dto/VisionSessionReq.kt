/*
 * Carries one exercise session's results as a kotlinx.serialization body, with snake_case keys set
 * by each @SerialName.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VisionSessionReq(
    @SerialName("client_session_id") val clientSessionId: String,
    @SerialName("exercise_item_id") val exerciseItemId: String,
    @SerialName("checkin_date") val checkinDate: String,
    @SerialName("hud_mode_used") val hudModeUsed: String,
    @SerialName("modality_used") val modalityUsed: String,
    @SerialName("target_reps") val targetReps: Int,
    @SerialName("completed_reps") val completedReps: Int,
    @SerialName("valid_hold_ms_avg") val validHoldMsAvg: Int = 0,
    @SerialName("form_quality_score") val formQualityScore: Int,
    @SerialName("rom_peak_deg") val romPeakDeg: Float = 0f,
    @SerialName("compensation_counts") val compensationCounts: Map<String, Int> = emptyMap(),
    @SerialName("duration_active_sec") val durationActiveSec: Int = 0,
    @SerialName("effort_level") val effortLevel: String = "",
    val completed: Boolean = true,
)
