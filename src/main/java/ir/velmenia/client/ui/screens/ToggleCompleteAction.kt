package ir.velmenia.client.ui.screens

import ir.velmenia.client.data.remote.dto.HomeProgramItemDto

// Toggles the completion state of the given exercise.
internal class ToggleCompleteAction(
    private val onToggleComplete: (HomeProgramItemDto) -> Unit,
    private val item: HomeProgramItemDto,
) : () -> Unit {
    override operator fun invoke() {
        // This forwards the whole item captured when the action was created.
        onToggleComplete(item)
    }
}
