/*
 * Checks that signing in enqueues the `client_sync` unique work. It also runs `ClientSyncWorker`
 * once by hand to replay a check-in queued while the server was down. A one-off request is
 * enqueued so the worker runs now, and its state is polled while the main looper drains. The
 * worker must finish SUCCEEDED. After that the pending queue is empty, and the cached sync shows
 * the item completed today.
 */
package ir.velmenia.client

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import ir.velmenia.client.notifications.ClientSyncWorker
import ir.velmenia.client.testing.StubServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun signInSchedulesTheWorkerThatReplaysQueuedCheckin() {
        // WorkManager keeps its instance in statics that outlive each test's Application; dropping
        // them lets this Application (and its Hilt worker factory) set up a new one on demand.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        val workManager = WorkManager.getInstance(ApplicationProvider.getApplicationContext<Context>())
        val vm = newViewModel()
        val signedIn = vm.signIn()
        // Sign-in leaves exactly one enqueued periodic job under this name.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), workManager.getWorkInfosForUniqueWork("client_sync").get().map { it.state })
        // The first item not yet done, so toggling it marks it complete.
        val item = signedIn.clinicItems().first { signedIn.completedMap[it.id] != true }
        stub.stop()
        vm.toggleComplete(item)
        // With the server stopped, the toggle fails to send and is queued, leaving one pending
        // check-in.
        vm.awaitState { it.pendingQueueCount == 1 }
        stub.restart()

        val request = OneTimeWorkRequest.from(ClientSyncWorker::class.java)
        workManager.enqueue(request)
        var info = workManager.getWorkInfoById(request.id).get()
        var polls = 0
        // At most 1000 polls of about 10 ms each, so a worker that never finishes fails the assert
        // below instead of hanging.
        while (info?.state?.isFinished != true && polls++ < 1000) {
            // The worker is started through the main thread's executor.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
            info = workManager.getWorkInfoById(request.id).get()
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info?.state)

        // The worker's replay emptied the local queue.
        assertEquals(0, runBlocking { vm.repository.pendingCheckinCount() })
        // The sync the worker cached already holds the replayed check-in.
        val program = runBlocking { vm.repository.loadCachedSync() }!!.channels
            .first { it.patientId == signedIn.channels.first().patientId }.activeProgram!!
        assertTrue(program.todayCheckins.any { it.resolvedItemId() == item.id && it.completed })
    }
}
