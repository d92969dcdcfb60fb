/*
 * Draws the expanded detail panel for one program item. Because it extends
 * AnimatedVisibilityScope, it can only be called inside an AnimatedVisibility content block. A
 * rounded, tinted column stacks three optional parts in order: equipment chips in a wrapping row,
 * a tip line and a safety line. Each part appears only when its data has content, and the palette
 * supplies the background and text colors.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.ui.theme.ClientPalette

class AnimatedVisibilityContent(
    private val palette: ClientPalette,
    private val item: HomeProgramItemDto,
) {
    /**
     * FlowRow belongs to the experimental layout API, so this opt-in is needed for the file to
     * compile without warnings.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Clipping comes before background so the fill follows the 12dp rounded corners; padding
        // comes last, so it insets the children rather than the tinted area.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(palette.surfaceSubtle).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When the equipment list is empty, the whole FlowRow is skipped, so no empty row
            // takes a slot in the column's 6dp spacing.
            val equip = item.resolvedEquipment()
            if (equip.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    ExerciseEquipmentItems(equip, palette)
                }
            }
            // isNotBlank hides a tip made only of whitespace as well as an empty one.
            if (item.helperTip.isNotBlank()) Text("راهنمای تطبیق: ${item.helperTip}", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            // The warning color and semibold weight set the safety line apart from the tip line
            // above it, which uses the same small style.
            if (item.safetyWarning.isNotBlank()) Text("ایمنی: ${item.safetyWarning}", color = palette.warning, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        }
    }
}
