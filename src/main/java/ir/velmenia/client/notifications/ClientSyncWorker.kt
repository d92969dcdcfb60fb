package ir.velmenia.client.notifications

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import ir.velmenia.client.data.local.ClientSessionStore
import ir.velmenia.client.data.repository.ClientPortalRepository
import java.util.concurrent.TimeUnit

/** Background sync: replays the queued writes and refreshes the cache while the app is closed. */
@HiltWorker
class ClientSyncWorker @AssistedInject constructor(
    @Assisted appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val repository: ClientPortalRepository,
    private val store: ClientSessionStore,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Signed out, the client endpoints refuse every call, so there is nothing to sync.
        if (!repository.hasSession()) return Result.success()
        // syncFromServer replays the queued check-ins and vision sessions before it pulls; a
        // failure (server unreachable) is retried later with WorkManager's backoff.
        val sync = repository.syncFromServer(store.lastSyncIso).getOrElse { return Result.retry() }
        sync.notifications.forEach { NotificationHelper.postClinicMessage(applicationContext, it.id, it.title, it.body) }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "client_sync"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(ClientSyncWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // Called at every start and sign-in; KEEP leaves a running schedule as it is.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
