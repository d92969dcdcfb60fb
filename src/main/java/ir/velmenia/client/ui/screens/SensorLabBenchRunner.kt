/*
 * Runs the whole native benchmark suite on a background dispatcher, then writes the outcome into
 * caller-owned Compose states.
 */
package ir.velmenia.client.ui.screens

import ir.velmenia.client.data.remote.dto.BenchSuiteReportDto
import ir.velmenia.client.vision.VisionBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal class SensorLabBenchRunner(
    private val json: Json,
    private val benchRunning: androidx.compose.runtime.MutableState<Boolean>,
    private val benchError: androidx.compose.runtime.MutableState<String?>,
    private val benchReport: androidx.compose.runtime.MutableState<BenchSuiteReportDto?>,
) {
    suspend fun run() {
        val report =
            withContext(Dispatchers.Default) {
                VisionBridge.runAllBenchmarks(json)
            }
        // The running flag is cleared once the call returns, whatever its result. A null report
        // sets only the error, so any earlier report stays in place.
        benchRunning.value = false
        if (report == null) {
            benchError.value = "اجرای بنچمارک NDK ناموفق بود."
        } else {
            benchReport.value = report
        }
    }
}
