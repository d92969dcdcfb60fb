package ir.velmenia.client.ui

import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import kotlinx.coroutines.flow.update

/**
 * Toggle an exercise's completion and report whether the check-in was sent or queued.
 */
internal class ToggleCompleteBlock(
    private val st: ClientUiState,
    private val viewModel: ClientPortalViewModel,
    private val item: HomeProgramItemDto,
    private val nextDone: Boolean,
    private val nextEffort: Map<String, String>,
) {
    /**
     * Returns with no state update when a clinic channel lacks an active program.
     */
    suspend operator fun invoke() {
        val src = st.currentSource()
        // offline-first: synced == false means "saved on this device, sending later"
        // rather than a failure.
        val synced = when (src) {
            is ChannelSource.Clinic -> {
                val progId = src.channel.activeProgram?.id ?: return
                viewModel.repository.submitCheckinOfflineFirst(
                    programId = progId,
                    itemId = item.id,
                    checkinDate = st.todayDate,
                    completed = nextDone,
                    effortLevel = if (nextDone) (nextEffort[item.id] ?: "") else "",
                )
            }
            is ChannelSource.Standalone -> {
                viewModel.repository.submitStandaloneCheckinOfflineFirst(
                    publicToken = src.plan.publicToken,
                    itemId = item.id,
                    checkinDate = st.todayDate,
                    completed = nextDone,
                    effortLevel = if (nextDone) (nextEffort[item.id] ?: "") else "",
                )
            }
            // With no source nothing is submitted, and the toggle is reported as unsynced.
            null -> false
        }
        // Read after the submit so a queued check-in is counted.
        val pendingNow = viewModel.repository.pendingCheckinCount()

        viewModel._uiState.update {
            it.copy(
                pendingQueueCount = pendingNow,
                toastMessage = if (nextDone) {
                    if (synced) "انجام تمرین ثبت شد ✓"
                    else "روی گوشی ذخیره شد؛ با اینترنت ارسال می‌شود"
                } else null,
            )
        }
    }
}
