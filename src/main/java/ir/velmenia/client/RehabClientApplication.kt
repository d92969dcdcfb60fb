/*
 * Sets up the app's dependency graph and gives WorkManager a factory that can inject workers. At
 * process start it makes sure the notification channels exist, then schedules the sync worker.
 */
package ir.velmenia.client

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import ir.velmenia.client.notifications.ClientSyncWorker
import ir.velmenia.client.notifications.NotificationHelper
import javax.inject.Inject

/** Application — ریشهٔ DI با Hilt + پیکربندی WorkManager. */
@HiltAndroidApp(Application::class)
class RehabClientApplication : Hilt_RehabClientApplication(), Configuration.Provider {

    @Inject lateinit var workerFactory: HiltWorkerFactory

    /**
     * The getter reads workerFactory, so it works only after injection has filled that field.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        // The channels are set up first, before any sync work is scheduled.
        NotificationHelper.ensureChannels(this)
        ClientSyncWorker.schedule(this)
    }
}
