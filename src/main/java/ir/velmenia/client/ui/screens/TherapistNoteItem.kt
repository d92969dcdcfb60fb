/*
 * Builds the therapist note bubble from either kind of source. For a clinic channel, red flags and
 * frequency come from the active program and the clinical summary is left empty. For a standalone
 * plan, all values come from the plan itself.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.velmenia.client.ui.ChannelSource

// List item with the therapist's note for the active program or standalone plan.
internal class TherapistNoteItem(
    private val source: ChannelSource,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A clinic channel with no active program yields no red flags, not null.
        val safetyFlags = when (source) {
          is ChannelSource.Clinic -> source.channel.activeProgram?.safetyRedFlags ?: emptyList()
          is ChannelSource.Standalone -> source.plan.safetyRedFlags
        }
        // A missing active program gives an empty frequency label.
        val freq = when (source) {
          is ChannelSource.Clinic -> source.channel.activeProgram?.frequencyLabel ?: ""
          is ChannelSource.Standalone -> source.plan.frequencyLabel
        }
        val summary = if (source is ChannelSource.Standalone) source.plan.clinicalSummary else ""
        val name = when (source) {
          is ChannelSource.Clinic -> source.channel.therapistName
          is ChannelSource.Standalone -> source.plan.therapistName
        }
        // A blank therapist name is replaced with a fixed generic label.
        TherapistNoteBubble(
          name.ifBlank { "درمانگر مسئول" },
          freq,
          summary,
          safetyFlags,
        )
    }
}
