package ir.velmenia.client.vision

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.Closeable

/**
 * Reads the microphone on its own thread and pushes each block of samples into the session;
 * every push's feedback goes to onFeedback on that thread. Failures go to onError once, in Persian.
 */
class AudioDspCapture(
    private val session: VisionEngineSession,
    private val onFeedback: (VisionFrameFeedback) -> Unit,
    private val onError: (String) -> Unit,
) : Closeable {
    @Volatile private var running = false
    private var thread: Thread? = null

    // Callers ask for RECORD_AUDIO before starting.
    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        val minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBytes, BLOCK * 2 * 2),
            )
        }.getOrNull()
        if (minBytes <= 0 || record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            onError("میکروفن در دسترس نیست.")
            return
        }
        running = true
        thread = Thread({ readLoop(record) }, "audio-dsp").apply {
            isDaemon = true
            start()
        }
    }

    private fun readLoop(record: AudioRecord) {
        val block = ShortArray(BLOCK)
        val startMs = SystemClock.uptimeMillis()
        var samples = 0L
        try {
            record.startRecording()
            while (running) {
                val n = record.read(block, 0, block.size)
                if (n < 0) {
                    onError("خواندن صدای میکروفن ناموفق بود.")
                    break
                }
                if (n == 0) continue
                samples += n
                // Time comes from the samples themselves, so holds are measured in audio time
                // whatever the thread's scheduling.
                onFeedback(session.pushAudio(block, n, SAMPLE_RATE, startMs + samples * 1000L / SAMPLE_RATE))
            }
        } catch (_: Exception) {
            onError("خواندن صدای میکروفن ناموفق بود.")
        } finally {
            runCatching { record.stop() }
            record.release()
        }
    }

    /** Waits briefly for the reader, so no push reaches the session after its owner closes it. */
    override fun close() {
        running = false
        thread?.join(500)
        thread = null
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        // 1024 samples is 64 ms at 16 kHz: short enough for live feedback, long enough for a level.
        const val BLOCK = 1024
    }
}
