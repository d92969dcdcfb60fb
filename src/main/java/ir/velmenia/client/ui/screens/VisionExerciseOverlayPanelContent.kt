package ir.velmenia.client.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import ir.velmenia.client.data.remote.dto.HomeProgramItemDto

/**
 * Captures the panel's arguments and change masks, and invoking it with a composer and flags calls
 * VisionExerciseOverlayPanel with them unchanged.
 */
class VisionExerciseOverlayPanelContent(
    private val dto: HomeProgramItemDto,
    private val title: String,
    private val libraryMode: Boolean,
    private val onStart: () -> Unit,
    private val content: @Composable () -> Unit,
    private val onStop: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        VisionExerciseOverlayPanel(
            dto,
            title,
            libraryMode,
            onStart,
            content,
            onStop,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}
