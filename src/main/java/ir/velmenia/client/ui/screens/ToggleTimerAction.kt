package ir.velmenia.client.ui.screens

import ir.velmenia.client.data.remote.dto.HomeProgramItemDto

// Starts or pauses the timer of the given exercise.
internal class ToggleTimerAction(
    private val onToggleTimer: (HomeProgramItemDto) -> Unit,
    private val item: HomeProgramItemDto,
) : () -> Unit {
    override operator fun invoke() {
        // This forwards the captured item, and the callback decides whether to start or pause.
        onToggleTimer(item)
    }
}
