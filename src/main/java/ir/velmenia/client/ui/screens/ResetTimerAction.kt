package ir.velmenia.client.ui.screens

import ir.velmenia.client.data.remote.dto.HomeProgramItemDto

// Resets the timer of the given exercise.
internal class ResetTimerAction(
    private val onResetTimer: (HomeProgramItemDto) -> Unit,
    private val item: HomeProgramItemDto,
) : () -> Unit {
    override operator fun invoke() {
        // This forwards the captured item, and the reset itself happens in the callback.
        onResetTimer(item)
    }
}
