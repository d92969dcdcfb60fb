/*
 * Robolectric's sensor and audio shadows supply the input for the capture classes, which feed a
 * VisionEngineSession; each test then reads the finished digest. An added accelerometer receives
 * gravity vectors that tilt the phone through timed reps, and the test checks that
 * ImuSensorCapture counts them and unregisters when closed. Without an accelerometer, start
 * reports an error. An audio source alternates silence with a tone, and AudioDspCapture runs until
 * the session reaches the completed phase, signalled through a latch.
 */
package ir.velmenia.client.vision

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAudioRecord

/** The motion sensors and the microphone, as Robolectric's shadows deliver them, drive the engine. */
@RunWith(RobolectricTestRunner::class)
class SensorCaptureTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sensors = context.getSystemService(SensorManager::class.java)

    /**
     * Every session uses the same fixed ids and only the spec changes.
     */
    private fun session(spec: String) = VisionEngineSession(context, spec, "s-1", "item-1", "2025-03-01", Json { ignoreUnknownKeys = true })

    // Tilt the phone from flat to 60°, hold 300 ms, lay it down again.
    private val imuSpec = """{"modality":"imu","target_reps":2,"hold_ms":300,
        "primary_metric":{"kind":"tilt_deg","start_angle_deg":0,"target_angle_deg":60,"tolerance_deg":10}}"""

    @Test
    fun tiltFromSensorEventsCountsRepsIntoADigest() {
        val accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build()
        // Registering the sensor makes it available to ImuSensorCapture; the next test adds none.
        shadowOf(sensors).addSensor(accelerometer)
        val session = session(imuSpec)
        // Feedback is ignored, and any reported error fails the test.
        val capture = ImuSensorCapture(context, session, {}, { throw AssertionError(it) }).also { it.start() }
        var timeNs = 0L
        repeat(2) {
            // Each rep is ten events 100 ms apart; the four frames at 70 sit at the edge of 60 ±
            // 10, and from the 60 frame to the last 70 frame is 400 ms, more than hold_ms.
            for (deg in listOf(0, 0, 30, 60, 70, 70, 70, 70, 30, 0)) {
                val r = Math.toRadians(deg.toDouble())
                timeNs += 100_000_000L
                // Gravity is split between y and z, so its size stays 9.81; at 60° y is about 8.50
                // and z about 4.905.
                val values = floatArrayOf(0f, (9.81 * sin(r)).toFloat(), (9.81 * cos(r)).toFloat())
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).setTimestamp(timeNs).build())
            }
        }
        capture.close()
        // Closing must unregister the capture as a listener.
        assertFalse(shadowOf(sensors).hasListener(capture))
        val digest = session.finish()!!
        assertEquals(2, digest.completedReps)
        assertTrue(digest.completed)
        assertTrue(digest.validHoldMsAvg >= 300)
        assertEquals("imu", digest.modalityUsed)
    }

    @Test
    fun phoneWithoutAccelerometerReportsIt() {
        var error: String? = null
        // No accelerometer is registered in this test, so start reports the missing sensor through
        // the error callback.
        ImuSensorCapture(context, session(imuSpec), {}, { error = it }).start()
        assertNotNull(error)
    }

    @Test
    fun microphoneSamplesMoveTheEngineThroughARep() {
        var reads = 0
        // Five quiet blocks, then five of a loud 440 Hz tone, over and over.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Reads 0 to 4 are quiet, 5 to 9 loud, 10 to 14 quiet again, and so on.
                val loud = (reads++ / 5) % 2 == 1
                for (i in 0 until sizeInShorts) {
                    // The tone is computed at 16,000 samples a second, with a peak of 12,000.
                    audioData[offsetInShorts + i] = if (loud) (12_000 * sin(2 * PI * 440 * i / 16_000)).toInt().toShort() else 0
                }
                return sizeInShorts
            }
        })
        val session = session(
            """{"modality":"audio_dsp","target_reps":1,"hold_ms":100,
            "primary_metric":{"kind":"loudness_db","start_angle_deg":20,"target_angle_deg":70,"tolerance_deg":8}}""",
        )
        val completed = CountDownLatch(1)
        // Feedback may arrive on the capture's own thread, so the latch lets the test wait for the
        // completed phase.
        val capture = AudioDspCapture(session, { if (it.phase == VisionPhase.COMPLETED) completed.countDown() }, { throw AssertionError(it) })
        capture.start()
        // If no rep completes within ten seconds, the test fails.
        assertTrue(completed.await(10, TimeUnit.SECONDS))
        capture.close()
        val digest = session.finish()!!
        assertEquals(1, digest.completedReps)
        // The loud blocks must raise the peak past 50, on the same scale as the spec's start and
        // target values.
        assertTrue(digest.romPeakDeg > 50f)
    }
}
