/*
 * Renders a divider, a label and a row of three preset reminder-time chips, highlighting the chip
 * whose hour and minute match the current UI state and passing a tapped chip's time to the
 * constructor callback. Selection is not stored locally; it is recomputed from state on every
 * composition, so a tapped chip only shows as selected once the caller updates state.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.components.tactileClickable
import ir.velmenia.client.ui.theme.ClientPalette
import ir.velmenia.client.util.TehranUtils

internal class ProgressReminderTimeContent(
    private val palette: ClientPalette,
    private val state: ClientUiState,
    private val onChangeReminderTime: (Int, Int) -> Unit
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Content is an extension on AnimatedVisibilityScope, so it can only be called from inside
        // an animated-visibility block.
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(color = palette.border)
            Text(
                "انتخاب ساعت یادآوری:",
                style = MaterialTheme.typography.bodySmall,
                color = palette.textSecondary
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Preset reminder times as hour to minute
                listOf(10 to 0, 17 to 30, 20 to 0).forEach { (h, m) ->
                    val selected = state.reminderHour == h && state.reminderMinute == m
                    // Keyed on the callback, hour and minute, so the same click lambda is reused
                    // across recompositions and is rebuilt only when one of those changes.
                    val onClick = remember(onChangeReminderTime, h, m) { { onChangeReminderTime(h, m) } }
                    // weight(1f) gives each of the three chips an equal share of the row width,
                    // and heightIn keeps each chip at least 42dp tall.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 42.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) palette.accentSoft else palette.surfaceSubtle)
                            .border(1.dp, if (selected) palette.accent else palette.border, RoundedCornerShape(12.dp))
                            .tactileClickable(pressedScale = 0.94f, onClick = onClick),
                        contentAlignment = Alignment.Center
                    ) {
                        // The minute is padded to two digits but the hour is not, so 10 to 0 shows
                        // as 10:00 and 17 to 30 shows as 17:30, both then converted to Persian
                        // digits.
                        Text(
                            TehranUtils.toPersianDigits("${h}:${m.toString().padStart(2, '0')}"),
                            color = if (selected) palette.accent else palette.textPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}
