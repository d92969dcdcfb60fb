/*
 * Wraps one native rehabilitation session behind a Long handle from VisionBridge. When the native
 * library is not loaded, the handle stays -1 and every method becomes a no-op that returns
 * defaults or null. Each push method sends one sensor sample to the engine, which writes its reply
 * into the shared outBuf. When the return code is 0, decodeFeedback turns that buffer into a
 * VisionFrameFeedback. Because outBuf is shared, concurrent pushes could overwrite one another's
 * results before they are decoded. finish parses the session digest, and close destroys the handle
 * exactly once.
 */
package ir.velmenia.client.vision

import android.content.Context
import java.io.Closeable
import kotlinx.serialization.json.Json

/**
 * مدیریت‌کنندهٔ یک نشست توانبخشی در موتور native. با spec ساخته می‌شود،
 * در حلقهٔ frame ورودی‌ها با push_* داده می‌شوند، و در پایان finish()
 * digest نشست را برمی‌گرداند.
 *
 * در frame-loop:
 *
 * ```
 * session.pushPose(landmarks132, nowMs, costMs)
 * session.pushFace(keyLandmarks12, blendshapes8, nowMs, costMs)
 * session.pushAudio(samples, count, sampleRate, nowMs)
 * val fb = session.pushTouch(xNorm, yNorm, pressure, isDown, nowMs)
 * drawFeedback(fb)
 * ```
 */
class VisionEngineSession(
    context: Context,
    specJson: String,
    sessionId: String,
    itemId: String,
    checkinDate: String,
    private val json: Json,
) : Closeable {
    /**
     * Any value of zero or below means there is no live session, and every method checks handle >
     * 0 before calling native code.
     */
    private var handle: Long = if (VisionBridge.isNativeLoaded()) {
        VisionBridge.nativeCreateSession(specJson, sessionId, itemId, checkinDate)
    } else {
        -1L
    }

    /**
     * This one buffer is reused by all push calls, so no array is allocated per frame. Its slot
     * order must match the indices 0 to 13 that decodeFeedback reads.
     */
    private val outBuf = FloatArray(14)

    init {
        // بارگذاری مدل ONNX (اختیاری؛ خطاها نادیده گرفته می‌شوند).
        if (handle > 0L) {
            // A missing asset or a loading failure is swallowed here, so the session still runs
            // without the classifier.
            runCatching {
                context.assets.open("vision/rehab_form_classifier.onnx").use { input ->
                    VisionBridge.nativeLoadOnnxClassifier(handle, input.readBytes())
                }
            }
        }
    }

    val isReady: Boolean get() = handle > 0L

    /** پوسته‌ی بصری فعال را عوض می‌کند. */
    fun setHudSkin(isPlay: Boolean) {
        // The native side takes the flag as an int: 1 for play and 0 otherwise.
        if (handle > 0L) VisionBridge.nativeSetHudSkin(handle, if (isPlay) 1 else 0)
    }

    /** سطح حرارتی (۰ تا ۲) را به موتور می‌دهد. */
    fun setThermalLevel(level: Int) {
        // Out-of-range levels are clamped, so 5 becomes 2 and -1 becomes 0.
        if (handle > 0L) VisionBridge.nativeSetThermalLevel(handle, level.coerceIn(0, 2))
    }

    fun pushPose(landmarks132: FloatArray, timestampMs: Long, inferenceCostMs: Float): VisionFrameFeedback {
        if (handle <= 0L) return VisionFrameFeedback()
        val rc = VisionBridge.nativePushPose(handle, landmarks132, timestampMs, inferenceCostMs, outBuf)
        // A nonzero return code yields the default feedback (CALIBRATING, 0 of 10 reps) instead of
        // reading outBuf, which may still hold the previous frame's values.
        return if (rc == 0) decodeFeedback() else VisionFrameFeedback()
    }

    fun pushHand(landmarks63: FloatArray, isRight: Boolean, score: Float, timestampMs: Long, inferenceCostMs: Float): VisionFrameFeedback {
        if (handle <= 0L) return VisionFrameFeedback()
        val rc = VisionBridge.nativePushHand(handle, landmarks63, if (isRight) 1 else 0, score, timestampMs, inferenceCostMs, outBuf)
        return if (rc == 0) decodeFeedback() else VisionFrameFeedback()
    }

    fun pushFace(keyLandmarks12: FloatArray, blendshapes8: FloatArray, timestampMs: Long, inferenceCostMs: Float): VisionFrameFeedback {
        if (handle <= 0L) return VisionFrameFeedback()
        val rc = VisionBridge.nativePushFace(handle, keyLandmarks12, blendshapes8, timestampMs, inferenceCostMs, outBuf)
        return if (rc == 0) decodeFeedback() else VisionFrameFeedback()
    }

    fun pushAudio(pcm: ShortArray, sampleCount: Int, sampleRateHz: Int, timestampMs: Long): VisionFrameFeedback {
        if (handle <= 0L) return VisionFrameFeedback()
        val rc = VisionBridge.nativePushAudio(handle, pcm, sampleCount, sampleRateHz, timestampMs, outBuf)
        return if (rc == 0) decodeFeedback() else VisionFrameFeedback()
    }

    fun pushImu(ax: Float, ay: Float, az: Float, gx: Float, gy: Float, gz: Float, timestampMs: Long): VisionFrameFeedback {
        if (handle <= 0L) return VisionFrameFeedback()
        val rc = VisionBridge.nativePushImu(handle, ax, ay, az, gx, gy, gz, timestampMs, outBuf)
        return if (rc == 0) decodeFeedback() else VisionFrameFeedback()
    }

    fun pushTouch(xNorm: Float, yNorm: Float, pressure: Float, isDown: Boolean, timestampMs: Long): VisionFrameFeedback {
        if (handle <= 0L) return VisionFrameFeedback()
        val rc = VisionBridge.nativePushTouch(handle, xNorm, yNorm, pressure, if (isDown) 1 else 0, timestampMs, outBuf)
        return if (rc == 0) decodeFeedback() else VisionFrameFeedback()
    }

    /**
     * نشست را تمام می‌کند و JSON digest برگشتی از موتور را decode می‌کند؛
     * در صورت خالی بودن یا خطا null برمی‌گرداند.
     */
    fun finish(): VisionDigestJson? {
        if (handle <= 0L) return null
        // finish does not release the handle, so close must still be called afterwards.
        val raw = VisionBridge.nativeFinishSession(handle)
        // A blank reply means there is no digest, and a JSON decode failure also becomes null
        // through getOrNull.
        if (raw.isBlank()) return null
        return runCatching {
            json.decodeFromString(VisionDigestJson.serializer(), raw)
        }.getOrNull()
    }

    /**
     * Every field arrives as a float. Counts and indices are truncated with toInt, and flags are
     * true only above 0.5, so 0.9 reads as true and 0.4 as false. recommendedFps is clamped to 10
     * to 60, so 75.0 becomes 60 and 5.0 becomes 10.
     */
    private fun decodeFeedback(): VisionFrameFeedback = VisionFrameFeedback(
        phase = VisionPhase.fromCode(outBuf[0].toInt()),
        repsCompleted = outBuf[1].toInt(),
        repsTarget = outBuf[2].toInt(),
        primaryValue = outBuf[3],
        targetProgress01 = outBuf[4],
        holdProgress01 = outBuf[5],
        qualityScoreRunning = outBuf[6].toInt(),
        activeWarningIdx = outBuf[7].toInt(),
        confidenceOk = outBuf[8] > 0.5f,
        playCursorX = outBuf[9],
        playCursorY = outBuf[10],
        playTargetHit = outBuf[11] > 0.5f,
        recommendedFps = outBuf[12].toInt().coerceIn(10, 60),
        classifierQualityProb = outBuf[13],
    )

    override fun close() {
        // The handle is cleared before it is destroyed, so a second close or any later call sees
        // -1 and skips native code.
        val h = handle
        handle = -1L
        if (h > 0L) VisionBridge.nativeDestroySession(h)
    }
}
