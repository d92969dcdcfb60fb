/*
 * Counts a timer down once per second into the shared UI state, then stops the run and signals
 * that it finished.
 */
package ir.velmenia.client.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class ClientPortalViewModelStartCountdown(
    private val initialSec: Int,
    private val model: ClientPortalViewModel,
    private val itemId: String,
) {
    suspend operator fun invoke() {
        var left = initialSec
        if (left > 0) {
            delay(1000)
            while (true) {
                // Pre-decrement publishes the new value, so initialSec 3 shows 2, 1 and 0, the
                // first after a full second.
                val shown = --left
                model._uiState.update { it.copy(timerSecondsLeft = shown) }
                if (shown <= 0) break
                delay(1000)
            }
        }
        // A zero or negative start skips the loop and finishes at once, and the signal counter is
        // bumped so every finish is a new state change.
        model.pausedRemaining.remove(itemId)
        model._uiState.update {
            it.copy(
                timerRunning = false,
                timerFinishedSignal = it.timerFinishedSignal + 1,
                toastMessage = "زمان تمرین به پایان رسید!",
            )
        }
    }
}
