package ir.velmenia.client

import ir.velmenia.client.data.remote.dto.VisionSessionReq
import ir.velmenia.client.testing.StubServerRule
import ir.velmenia.client.ui.ChannelSource
import ir.velmenia.client.util.TehranUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The repository as Hilt builds it, against the stub clinic server. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun visionSessionQueuedOfflineWithOptimisticXpIsReplayedOnSync() = runBlocking {
        val vm = newViewModel()
        val state = vm.signIn()
        val programId = (state.currentSource() as ChannelSource.Clinic).channel.activeProgram!!.id
        val item = state.clinicItems().first { it.visionSpec?.modality == "pose" }
        val repo = vm.repository
        val before = repo.syncFromServer().getOrThrow().gamification!!.totalXp
        val req = VisionSessionReq("s-80", item.id, state.todayDate, "play", "pose", 10, 10, formQualityScore = 80)

        stub.stop()
        val queued = repo.submitVisionSessionOfflineFirst(false, programId, req)
        assertEquals("queued_offline", queued.status)
        assertEquals(46, queued.awardedXp)
        assertEquals(before + 46, repo.loadCachedGamification().totalXp)
        assertEquals(1, repo.pendingCheckinCount())

        stub.restart()
        val synced = repo.syncFromServer().getOrThrow()
        assertEquals(0, repo.pendingCheckinCount())
        assertEquals(before + 46, synced.gamification!!.totalXp)
    }

    @Test
    fun serverRefusesWrongCodeAndUnknownToken() = runBlocking {
        val repo = newViewModel().repository
        assertTrue(repo.requestOtp(seedPhone).isSuccess)
        val wrong = repo.verifyOtp(seedPhone, "00000").exceptionOrNull()!!
        assertEquals(400, (wrong as HttpException).code())
        assertEquals("کد تأیید نادرست است", TehranUtils.parseApiError(wrong, "fallback"))

        val vm = newViewModel()
        vm.store.token = "not-a-token"
        val refused = vm.repository.syncFromServer().exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
        assertTrue(TehranUtils.parseApiError(refused, "fallback") != "fallback")
    }
}
