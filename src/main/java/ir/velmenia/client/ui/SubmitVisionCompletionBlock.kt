/*
 * Builds a request from a finished vision digest and the chosen effort, then submits it for either
 * a clinic program or a standalone plan. Afterwards it reads the pending-queue count and writes
 * gamification, the count and a toast into the view model's UI state in one update.
 */
package ir.velmenia.client.ui

import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.data.remote.dto.VisionSessionReq
import ir.velmenia.client.util.TehranUtils
import ir.velmenia.client.vision.VisionDigestJson
import kotlinx.coroutines.flow.update

/**
 * Submit a detected vision session, write back the gamification state and the result banner.
 */
internal class SubmitVisionCompletionBlock(
    private val digest: VisionDigestJson,
    private val item: HomeProgramItemDto,
    private val effortLevel: String,
    private val st: ClientUiState,
    private val viewModel: ClientPortalViewModel,
) {
    /**
     * Returns without touching UI state when a clinic channel has no active program, so no banner
     * appears.
     */
    suspend operator fun invoke() {
        // A blank digest check-in date falls back to the snapshot's today date. For example, ""
        // becomes st.todayDate.
        val req = VisionSessionReq(
            clientSessionId = digest.clientSessionId,
            exerciseItemId = item.id,
            checkinDate = digest.checkinDate.ifBlank { st.todayDate },
            hudModeUsed = digest.hudModeUsed,
            modalityUsed = digest.modalityUsed,
            targetReps = digest.targetReps,
            completedReps = digest.completedReps,
            validHoldMsAvg = digest.validHoldMsAvg,
            formQualityScore = digest.formQualityScore,
            romPeakDeg = digest.romPeakDeg,
            compensationCounts = digest.compensationCounts,
            durationActiveSec = digest.durationActiveSec,
            effortLevel = effortLevel,
            completed = digest.completed,
        )

        // The source comes from the snapshot passed in, not the live state.
        val src = st.currentSource()
        val res = when (src) {
            is ChannelSource.Clinic -> {
                val progId = src.channel.activeProgram?.id ?: return
                // The first argument is false here and true for standalone. The second is the
                // program id or the public token.
                viewModel.repository.submitVisionSessionOfflineFirst(false, progId, req)
            }
            is ChannelSource.Standalone -> {
                viewModel.repository.submitVisionSessionOfflineFirst(true, src.plan.publicToken, req)
            }
            // With no source the result is null, yet the state update still runs and shows the
            // plain saved toast.
            null -> null
        }
        // This is read after the submit, so the count reflects whatever that call just queued.
        val pending = viewModel.repository.pendingCheckinCount()

        // Gamification is kept when no result came back. Awarded XP is shown in Persian digits.
        viewModel._uiState.update {
            it.copy(
                gamification = res?.gamification ?: it.gamification,
                pendingQueueCount = pending,
                toastMessage =
                    if (res != null)
                        "ثبت بینایی انجام شد (+${TehranUtils.toPersianDigits(res.awardedXp)} XP) ✓"
                    else "تمرین ثبت شد ✓",
            )
        }
    }
}
