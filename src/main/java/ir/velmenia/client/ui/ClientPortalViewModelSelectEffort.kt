/*
 * Records an effort rating for one item on today's date through the repository's offline-first
 * check-in calls, picking the call by the state's current source. A clinic channel uses its active
 * program id, and a standalone plan uses its public token. The returned flag drives the offline
 * banner.
 */
package ir.velmenia.client.ui

import kotlinx.coroutines.flow.update

internal class ClientPortalViewModelSelectEffort(
    private val st: ClientUiState,
    private val model: ClientPortalViewModel,
    private val itemId: String,
    private val level: String,
) {
    suspend operator fun invoke() {
        val src = st.currentSource()
        val ok = when (src) {
            is ChannelSource.Clinic -> {
                // With no active program the method returns at once, leaving the UI state
                // untouched and showing no toast.
                val progId = src.channel.activeProgram?.id ?: return
                model.repository.submitCheckinOfflineFirst(
                    progId, itemId, st.todayDate, true, level
                )
            }

            is ChannelSource.Standalone -> model.repository.submitStandaloneCheckinOfflineFirst(
                src.plan.publicToken, itemId, st.todayDate, true, level
            )

            // With no current source nothing is submitted, yet the banner still turns on because
            // ok is false.
            null -> false
        }

        model._uiState.update {
            it.copy(
                isOfflineBanner = !ok,
                pendingQueueCount = model.repository.pendingCheckinCount(),
                toastMessage = if (level == "hard") {
                    "ثبت شد تا درمانگر برای جلسه بعد تعدیل کند"
                } else {
                    "ارزیابی سختی ثبت شد"
                },
            )
        }
    }
}
