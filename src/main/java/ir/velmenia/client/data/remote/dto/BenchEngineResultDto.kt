/*
 * Holds one benchmark engine result decoded by kotlinx.serialization, which maps the snake_case
 * JSON keys named in SerialName to camelCase properties.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes, giving empty
 * strings, zeros and passed false.
 */
@Serializable
data class BenchEngineResultDto(
    val id: String = "",
    @SerialName("label_fa") val labelFa: String = "",
    val modality: String = "",
    val iterations: Int = 0,
    @SerialName("total_ms") val totalMs: Double = 0.0,
    @SerialName("avg_us") val avgUs: Double = 0.0,
    @SerialName("p95_us") val p95Us: Double = 0.0,
    @SerialName("throughput_ops_sec") val throughputOpsSec: Double = 0.0,
    @SerialName("observed_reps") val observedReps: Int = 0,
    @SerialName("accuracy_score") val accuracyScore: Int = 0,
    val passed: Boolean = false,
    val notes: String = ""
)
