/*
 * Runs a native benchmark suite through VisionBridge when asked and shows the decoded report. The
 * caller owns three MutableState holders: a running flag, an error text and a report. The button's
 * click handler writes them, and the rest of the layout reads them, so each write recomposes the
 * panel. A click sets the running flag, clears the error and launches SensorLabBenchRunner on the
 * supplied scope; the runner benchmarks off the main thread, stores either the report or the error
 * message, and then clears the running flag.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.velmenia.client.data.remote.dto.BenchSuiteReportDto
import ir.velmenia.client.ui.theme.ClientPalette
import ir.velmenia.client.vision.VisionBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Declared on ColumnScope, so it can only be placed inside a Column. The state is hoisted, so the
 * report and error last as long as the caller keeps the holders.
 */
@Composable
internal fun ColumnScope.SensorLabBenchContent(
    palette: ClientPalette,
    scope: CoroutineScope,
    json: Json,
    benchRunning: MutableState<Boolean>,
    benchError: MutableState<String?>,
    benchReport: MutableState<BenchSuiteReportDto?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Rounded.Speed, contentDescription = null, tint = palette.accent)
            Column {
                Text(
                    "بنچمارک پردازشی ۶ موتور (Rust ARM64)",
                    style = MaterialTheme.typography.titleMedium,
                    color = palette.textPrimary,
                )
                Text(
                    "اندازه‌گیری Avg µs، P95 و Throughput در ۶ موتور تحلیل",
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.textSecondary,
                )
            }
        }
        // The button is disabled during a run and whenever isNativeLoaded() returns false. The
        // early return in onClick still covers a second tap that lands before recomposition has
        // applied the disabled state.
        Button(
            onClick = {
                // Ignore taps while a run is already in progress
                if (benchRunning.value) return@Button
                benchRunning.value = true
                benchError.value = null
                // The runner benchmarks on Dispatchers.Default, so the UI keeps drawing the spinner
                // while the six engines run.
                scope.launch { SensorLabBenchRunner(json, benchRunning, benchError, benchReport).run() }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = !benchRunning.value && VisionBridge.isNativeLoaded(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.accent,
                contentColor = palette.onAccent,
            ),
        ) {
            // The label follows the same flag that disables the button, so the two change together
            // on each recomposition.
            SensorLabButtonContent(palette, benchRunning.value)
        }

        // Shown only while non-null. Because a click clears it first, an old error disappears as
        // soon as a new run starts.
        benchError.value?.let { message ->
            Text(message, color = palette.danger, style = MaterialTheme.typography.bodySmall)
        }

        // Reading the state into a local val lets the null check smart-cast it for the whole block
        // below.
        val currentReport = benchReport.value
        if (currentReport != null) {
            HorizontalDivider(color = palette.border)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // format uses the default locale, so the decimal separator follows the device. For
                // example, a total of 1234.56 prints as 1234.6.
                Text(
                    "معماری: ${currentReport.platformArch} • کل زمان: ${"%.1f".format(currentReport.totalDurationMs)} ms",
                    style = MaterialTheme.typography.labelLarge,
                    color = palette.textPrimary,
                )
                // The badge comes straight from the report's allPassed flag, not from counting the
                // results list.
                Text(
                    if (currentReport.allPassed) "۶/۶ قبول ✓" else "نیاز به بررسی",
                    style = MaterialTheme.typography.labelLarge,
                    color = if (currentReport.allPassed) palette.success else palette.warning,
                    fontWeight = FontWeight.Bold,
                )
            }
            // One card per result, in list order. A passed result gets a translucent success
            // border, and a failed one gets the full warning colour. An empty list shows only the
            // header row.
            currentReport.results.forEach { result ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.surfaceSubtle)
                        .border(
                            1.dp,
                            if (result.passed) palette.success.copy(alpha = 0.35f) else palette.warning,
                            RoundedCornerShape(14.dp),
                        )
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            result.labelFa,
                            color = palette.textPrimary,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            if (result.passed) "PASS" else "FAIL",
                            color = if (result.passed) palette.success else palette.danger,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Averages round to two decimals, so 3.14159 becomes 3.14. Throughput is
                    // truncated by toLong, so 1234.9 ops/s shows as 1234.
                    Text(
                        "Avg ${"%.2f".format(result.avgUs)} µs • P95 ${"%.2f".format(result.p95Us)} µs • ${result.throughputOpsSec.toLong()} ops/s",
                        color = palette.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
