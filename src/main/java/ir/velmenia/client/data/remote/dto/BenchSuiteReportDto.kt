/*
 * Models a benchmark suite report for kotlinx.serialization, mapping snake_case JSON keys to
 * properties and nesting one result object per engine.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes, for example to allPassed
 * false and an empty results list.
 */
@Serializable
data class BenchSuiteReportDto(
    @SerialName("suite_version")
    val suiteVersion: Int = 1,
    @SerialName("platform_arch")
    val platformArch: String = "",
    @SerialName("total_duration_ms")
    val totalDurationMs: Double = 0.0,
    @SerialName("all_passed")
    val allPassed: Boolean = false,
    val results: List<BenchEngineResultDto> = emptyList()
)
