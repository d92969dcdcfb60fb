/*
 * Runs one server sync for ClientPortalViewModel and writes its outcome into the shared _uiState.
 * It passes the stored last-sync value to repository.syncFromServer, then reads cached standalone
 * plans and the pending check-in count. On success the synced data goes through
 * model.applySyncData and the offline banner clears, while on failure the banner is shown.
 */
package ir.velmenia.client.ui

import kotlinx.coroutines.flow.update

internal class ClientPortalViewModelRefreshSync(
    private val quiet: Boolean,
    private val model: ClientPortalViewModel,
) {
    suspend operator fun invoke() {
        // A quiet refresh never turns the spinner on, but both outcomes below still set
        // syncLoading to false.
        if (!quiet) {
            model._uiState.update {
                it.copy(
                    syncLoading = true
                )
            }
        }
        val res = model.repository.syncFromServer(model.store.lastSyncIso)

            // Both values are read after the sync call whatever its result, so either branch shows
            // the queue size as it stands once the sync attempt is over.
            val standalone = model.repository.loadCachedStandalonePlans()
            val pendingCount = model.repository.pendingCheckinCount()
            if (res.isSuccess) {
                model.applySyncData(res.getOrThrow(), standalone)
                model._uiState.update {
                    it.copy(
                        syncLoading = false,
                        isOfflineBanner = false,
                        pendingQueueCount = pendingCount
                    )
                }

            }

            // A Result is either success or failure, so exactly one of the two updates runs.
            if (res.isFailure) {
                model._uiState.update {
                    it.copy(
                        syncLoading = false, isOfflineBanner = true, pendingQueueCount = pendingCount
                    )
                }
            }
        }
    }
