/*
 * Builds camera frames whose coloured pose markers bend the spec's joint through full reps. It
 * pushes them through CameraPoseAnalyzer into a VisionEngineSession, and then submits the finished
 * digest through the signed-in view model. The XP the server then reports, or the XP granted
 * offline while the server is down, must equal xpFor of the digest. The offline test restarts the
 * server and refreshes, so the queued session is replayed and the server total ends up the same.
 */
package ir.velmenia.client.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.media.Image
import android.os.SystemClock
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.test.core.app.ApplicationProvider
import com.google.mediapipe.tasks.vision.core.MarkerScan
import ir.velmenia.client.awaitState
import ir.velmenia.client.clinicItems
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.data.remote.dto.VisionSpecDto
import ir.velmenia.client.newViewModel
import ir.velmenia.client.signIn
import ir.velmenia.client.testing.StubServerRule
import ir.velmenia.client.ui.ClientPortalViewModel
import java.util.UUID
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A camera exercise as the patient does it: frames whose pose markers bend the spec's joint from
 * its start angle to its target, hold it and straighten it go through CameraPoseAnalyzer, and the
 * digest reaches the view model's submit.
 */
@RunWith(RobolectricTestRunner::class)
class PoseVisionSessionTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun poseRepsFromCameraFramesAreSubmittedForServerXp() {
        // Each test gets a view model, the first pose item and a digest already checked to meet
        // the spec.
        val (vm, item, digest) = signedInPoseDigest()
        // The server total is read before submitting, so the grant is measured as a difference.
        val xpBefore = serverXp(vm)
        vm.openVision(item)
        vm.submitVisionCompletion(digest, "medium")
        // The test waits for the toast that reports the XP award.
        val state = vm.awaitState { it.toastMessage?.contains("XP") == true }
        assertEquals(xpBefore + xpFor(digest), state.gamification.totalXp)
        // A successful submit leaves no queued check-in.
        assertEquals(0, runBlocking { vm.repository.pendingCheckinCount() })
    }

    @Test
    fun serverDownQueuesTheSessionWithOptimisticXpThenReplaysIt() {
        val (vm, item, digest) = signedInPoseDigest()
        // Sign-in cached the server's gamification, the base of an offline grant.
        val xpBefore = vm.uiState.value.gamification.totalXp
        stub.stop()
        vm.openVision(item)
        vm.submitVisionCompletion(digest, "hard")
        // With the server down the session is queued, and the XP is already added locally.
        val state = vm.awaitState { it.pendingQueueCount > 0 }
        assertEquals(xpBefore + xpFor(digest), state.gamification.totalXp)

        stub.restart()
        vm.refreshSync()
        // The refresh replays the queue; the test waits until the queue is empty and the app is
        // online again.
        vm.awaitState { it.pendingQueueCount == 0 && !it.isOfflineBanner }
        // The server's total after the replay must match the offline grant.
        assertEquals(xpBefore + xpFor(digest), serverXp(vm))
    }

    private fun signedInPoseDigest(): Triple<ClientPortalViewModel, HomeProgramItemDto, VisionDigestJson> {
        val vm = newViewModel()
        val state = vm.signIn()
        // This throws if the seed has no pose item.
        val item = state.clinicItems().first { it.visionSpec?.modality == "pose" }
        val digest = runPoseSession(item, state.todayDate)
        val spec = item.visionSpec!!
        // The synthetic session must reach the target reps and hold at least hold_ms on average,
        // or the XP checks below would test the wrong case.
        assertEquals(spec.targetReps, digest.completedReps)
        assertTrue(digest.completed)
        assertTrue(digest.validHoldMsAvg >= spec.holdMs)
        return Triple(vm, item, digest)
    }

    // Also caches the server's gamification, the base of an offline grant.
    private fun serverXp(vm: ClientPortalViewModel): Long =
        runBlocking { vm.repository.syncFromServer().getOrThrow().gamification!!.totalXp }

    // The rule in ClientPortalRepository's comment, which the server applies too.
    private fun xpFor(d: VisionDigestJson): Long = when {
        // With a form score of 40 an unfinished session earns 5, with 39 it earns 0; a finished
        // one under 50 earns 20, and a finished 80 earns 30 + round(16.0) = 46.
        !d.completed -> if (d.formQualityScore >= 40) 5L else 0L
        d.formQualityScore < 50 -> 20L
        else -> 30L + (d.formQualityScore * 0.2).roundToInt()
    }

    private fun runPoseSession(item: HomeProgramItemDto, date: String): VisionDigestJson {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // encodeDefaults writes every field of the spec, defaults included, into the JSON the
        // session parses.
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        val spec = item.visionSpec!!
        // A random session id keeps the two tests' sessions apart.
        val session = VisionEngineSession(context, json.encodeToString(VisionSpecDto.serializer(), spec), UUID.randomUUID().toString(), item.id, date, json)
        var modelError: String? = null
        var last = VisionFrameFeedback()
        // onFeedback keeps only the latest feedback, which is checked for the completed phase at
        // the end.
        val analyzer = CameraPoseAnalyzer(context, spec.modality, false, session = session, onFeedback = { fb, _ -> last = fb }, onModelUnavailable = { modelError = it })
        val metric = spec.primaryMetric!!
        val (from, to) = metric.startAngleDeg to metric.targetAngleDeg
        // Rest, four steps out, hold a little past hold_ms (frames 100 ms apart), four steps back.
        val rep = listOf(from, from) + (1..4).map { from + (to - from) * it / 4 } +
            List(spec.holdMs / 100 + 2) { to } + (3 downTo 0).map { from + (to - from) * it / 4 }
        repeat(spec.targetReps) {
            for (angle in rep) {
                // The pause spaces the frames 100 ms apart on the clock that SystemClock reports,
                // which is what makes the hold frames add up to the hold time.
                SystemClock.sleep(100)
                analyzer.analyze(BitmapFrame(jointFrame(metric.landmarks, angle)))
            }
        }
        analyzer.close()
        assertNull(modelError)
        assertEquals(VisionPhase.COMPLETED, last.phase)
        // finish returns null if the session produced no digest, and the !! then fails the test.
        return session.finish()!!.also { session.close() }
    }

    /** A black frame with pose markers (blue MarkerScan.POSE, landmark index in green) bending the joint to [angle]. */
    private fun jointFrame(ids: List<Int>, angle: Float): Bitmap {
        // ids[0] sits above the vertex ids[1] at the centre. ids[2] is 0.3 of the width away,
        // turned by angle from straight up, so the angle at the vertex equals angle; at 90 it
        // lands at pixel (76, 48).
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val a = Math.toRadians(angle.toDouble())
        val points = listOf(ids[0] to (0.5 to 0.2), ids[1] to (0.5 to 0.5), ids[2] to (0.5 + 0.3 * sin(a) to 0.5 - 0.3 * cos(a)))
        for ((index, p) in points) {
            val x = (p.first * size).toInt()
            val y = (p.second * size).toInt()
            // Each marker is a 3 by 3 block: red holds the index's high byte, green its low byte
            // and blue MarkerScan.POSE.
            for (dx in -1..1) for (dy in -1..1) bitmap.setPixel(x + dx, y + dy, Color.argb(255, index shr 8, index and 0xFF, MarkerScan.POSE))
        }
        return bitmap
    }

    /** A camera frame as CameraX hands it to the analyzer. */
    private class BitmapFrame(private val bitmap: Bitmap) : ImageProxy {
        override fun close() {}
        override fun getCropRect() = Rect(0, 0, bitmap.width, bitmap.height)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getHeight() = bitmap.height
        override fun getWidth() = bitmap.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
        override fun getImage(): Image? = null
        override fun toBitmap() = bitmap
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
    }
}
