package ir.velmenia.client.ui.screens

import ir.velmenia.client.data.remote.dto.HomeProgramItemDto

// Reports the chosen effort level for the given exercise.
internal class SelectEffortAction(
    private val onSelectEffort: (String, String) -> Unit,
    private val item: HomeProgramItemDto,
) : (String) -> Unit {
    override operator fun invoke(level: String) {
        // Only the item's id is forwarded, followed by the chosen level.
        onSelectEffort(item.id, level)
    }
}
