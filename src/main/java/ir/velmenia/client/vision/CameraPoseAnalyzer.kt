/*
 * Runs on-device MediaPipe landmark detection on CameraX analysis frames, sends the results to a
 * VisionEngineSession for scoring, and hands an overlay snapshot to a callback. Each accepted
 * frame is throttled by a minimum interval and loads any missing detectors. It then turns the
 * image into an upright bitmap, mirrored if requested, and runs exactly one of the face, hand or
 * pose detectors. Detector output is copied into reused scoring buffers for the session, while
 * fresh overlay arrays are kept in last* fields so one snapshot can combine pose and hands found
 * on different frames. The feedback the session returns sets the next frame interval and triggers
 * onFeedback; if a required model cannot load, onModelUnavailable fires once and every later frame
 * is dropped.
 */
package ir.velmenia.client.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker.FaceLandmarkerOptions
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker.HandLandmarkerOptions
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker.PoseLandmarkerOptions
import java.io.Closeable

/**
 * modality selects the detectors: "face", "hand", "pose", or "pose_hand_alternating".
 * wholeBodyHandsOverlay defaults to true only for the alternating modality.
 */
class CameraPoseAnalyzer(
    private val context: Context,
    private val modality: String,
    mirrorHorizontal: Boolean,
    wholeBodyHandsOverlay: Boolean = modality == "pose_hand_alternating",
    private val session: VisionEngineSession,
    private val onFeedback: (VisionFrameFeedback, CameraOverlaySnapshot) -> Unit,
    private val onModelUnavailable: (String) -> Unit,
) : ImageAnalysis.Analyzer, Closeable {

    /**
     * Volatile and read afresh on each processed frame, so a change from setMirrorHorizontal
     * applies to the next frame that gets through the throttle.
     */
    @Volatile private var mirrorHorizontal: Boolean = mirrorHorizontal
    fun setMirrorHorizontal(mirror: Boolean) { mirrorHorizontal = mirror }
    /**
     * ensureModelsReady reads this on every call, so turning it on later still loads the hand
     * detector on the next processed frame.
     */
    @Volatile var wholeBodyHandsOverlay: Boolean = wholeBodyHandsOverlay

    /**
     * Created lazily by ensureModelsReady and released by close(); each stays null if its modality
     * does not need it or it failed to load.
     */
    private var poseLandmarker: PoseLandmarker? = null
    private var handLandmarker: HandLandmarker? = null
    private var faceLandmarker: FaceLandmarker? = null
    /**
     * Sticky: once set, analyze skips detection for every later frame and does not retry loading.
     */
    private var failedInit = false
    /**
     * Uptime of the last frame that went through detection, compared with recommendedMinIntervalMs
     * to drop frames that arrive too soon.
     */
    private var lastProcessedMs = 0L
    /**
     * Starts at 33 ms, roughly 30 fps, and is later set from the session's recommendedFps to 32,
     * 48 or 64 ms.
     */
    private var recommendedMinIntervalMs = 33L
    /**
     * Parity of this counter picks hand or pose in alternating mode: 0 runs pose, 1 runs hand, 2
     * runs pose, and so on.
     */
    private var frameCounter = 0L

    // Reused across analyze() calls — avoids 132-float allocation per frame.
    private val poseBuffer = FloatArray(33 * 4)
    /**
     * 21 hand landmarks as (x, y, z), filled from the first detected hand only.
     */
    private val handBuffer = FloatArray(21 * 3)
    /**
     * Four anchor face landmarks as (x, y, z), in the order of anchorIdx in analyze.
     */
    private val faceKeyBuffer = FloatArray(4 * 3)
    /**
     * Eight blendshape scores in the fixed slot order set by the when block in analyze; reset to
     * zero on each face frame.
     */
    private val faceBlendBuffer = FloatArray(8)
    /**
     * The overlay state persists between frames. Each branch in analyze clears only what it
     * replaces, so alternating mode can show the last pose and the last hands together.
     */
    private var lastPosePoints3d: FloatArray? = null
    private var lastHandsPoints2d: List<FloatArray> = emptyList()
    private var lastFacePoints2d: FloatArray? = null
    private var lastFaceBlendshapes: FloatArray? = null

    /**
     * May be null, in which case updateThermalHint treats the thermal status as none.
     */
    private val powerManager = context.getSystemService(PowerManager::class.java)

    /**
     * Synchronized so concurrent callers do not create a detector twice.
     */
    @Synchronized
    private fun ensureModelsReady() {
        if (failedInit) return
        val poseModality = modality == "pose" || modality == "pose_hand_alternating"
        // Hands can be needed in "pose" modality too, when the whole-body hand overlay is on.
        val handDetectionNeeded = modality == "hand" || modality == "pose_hand_alternating" || wholeBodyHandsOverlay
        val faceModality = modality == "face"

        try {
            if (poseModality && poseLandmarker == null) {
                // Tries GPU first, then CPU. Combined with createPoseLandmarker's asset loop, the
                // order is full on GPU, lite on GPU, full on CPU, lite on CPU.
                poseLandmarker = createPoseLandmarker(useGpu = true)
                    ?: createPoseLandmarker(useGpu = false)
            }
            if (handDetectionNeeded && handLandmarker == null) {
                handLandmarker = createHandLandmarker(useGpu = true)
                    ?: createHandLandmarker(useGpu = false)
            }
            if (faceModality && faceLandmarker == null) {
                faceLandmarker = createFaceLandmarker(useGpu = true)
                    ?: createFaceLandmarker(useGpu = false)
            }

            val poseFail = poseModality && poseLandmarker == null
            // Only a pure "hand" modality fails on a missing hand model. In the overlay and
            // alternating cases, analyze's runHand check needs a non-null handLandmarker, so every
            // frame falls back to pose.
            val handFail = modality == "hand" && handLandmarker == null
            val faceFail = faceModality && faceLandmarker == null
            if (poseFail || handFail || faceFail) {
                failedInit = true
                // The user-facing message is passed through unchanged; after this, failedInit
                // blocks all further frames.
                onModelUnavailable("فایل مدل بینایی در دستگاه یافت نشد؛ می\u200cتوانید با تایمر ادامه دهید.")
            }
        } catch (_: Throwable) {
            // Any unexpected error during loading is treated like a missing model: one callback,
            // then no further attempts.
            failedInit = true
            onModelUnavailable("خطا در راه\u200cاندازی موتور بینایی؛ می\u200cتوانید با تایمر ادامه دهید.")
        }
    }

    /**
     * Returns null instead of throwing, so the caller's elvis chain can move on to the CPU
     * attempt.
     */
    private fun createPoseLandmarker(useGpu: Boolean): PoseLandmarker? {
        val candidates = listOf(
            "vision/pose_landmarker_full.task",
            "vision/pose_landmarker_lite.task",
        )
        // The first asset that builds wins; a failure on one asset is swallowed and the next is
        // tried.
        for (asset in candidates) {
            try {
                val options = PoseLandmarkerOptions.builder()
                    .setBaseOptions(
                        BaseOptions.builder()
                            .setModelAssetPath(asset)
                            .setDelegate(if (useGpu) Delegate.GPU else Delegate.CPU)
                            .build(),
                    )
                    .setRunningMode(RunningMode.IMAGE)
                    .setNumPoses(1)
                    .setMinPoseDetectionConfidence(0.4f)
                    .setMinPosePresenceConfidence(0.4f)
                    .setMinTrackingConfidence(0.4f)
                    .build()
                // IMAGE running mode: each frame is detected on its own, without timestamps or
                // tracking across frames.
                return PoseLandmarker.createFromOptions(context, options)
            } catch (_: Throwable) {
            }
        }
        return null
    }

    /**
     * Allows up to two hands so the overlay can draw both, though scoring uses only the first.
     */
    private fun createHandLandmarker(useGpu: Boolean): HandLandmarker? {
        return try {
            val options = HandLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath("vision/hand_landmarker.task")
                        .setDelegate(if (useGpu) Delegate.GPU else Delegate.CPU)
                        .build(),
                )
                .setRunningMode(RunningMode.IMAGE)
                .setNumHands(2)
                .setMinHandDetectionConfidence(0.4f)
                .setMinHandPresenceConfidence(0.4f)
                .setMinTrackingConfidence(0.4f)
                .build()
            HandLandmarker.createFromOptions(context, options)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Blendshape output is enabled because analyze fills faceBlendBuffer from it.
     */
    private fun createFaceLandmarker(useGpu: Boolean): FaceLandmarker? {
        return try {
            val options = FaceLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath("vision/face_landmarker.task")
                        .setDelegate(if (useGpu) Delegate.GPU else Delegate.CPU)
                        .build(),
                )
                .setRunningMode(RunningMode.IMAGE)
                .setNumFaces(1)
                .setMinFaceDetectionConfidence(0.45f)
                .setMinFacePresenceConfidence(0.45f)
                .setMinTrackingConfidence(0.45f)
                .setOutputFaceBlendshapes(true)
                .build()
            FaceLandmarker.createFromOptions(context, options)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Whatever happens, the finally block closes the ImageProxy, since CameraX does not deliver
     * the next analysis image until the current one is closed. Every Throwable is caught silently,
     * so a failing frame is simply dropped.
     */
    override fun analyze(imageProxy: ImageProxy) {
        try {
            val nowMs = SystemClock.uptimeMillis()
            // Throttle: with a 48 ms interval, a frame 30 ms after the last processed one is
            // closed without analysis.
            if (nowMs - lastProcessedMs >= recommendedMinIntervalMs) {
                ensureModelsReady()
                if (!failedInit) {
                    updateThermalHint()
                    // The bitmap is recycled either through the original-bitmap check below or at
                    // the end of detection. When rotateAndMirror returns the same object, the
                    // single recycle after detection covers both.
                    val bitmap = imageProxy.toBitmap()
                    val oriented = rotateAndMirror(bitmap, imageProxy.imageInfo.rotationDegrees, mirrorHorizontal)
                    if (oriented !== bitmap) bitmap.recycle()
                    val frameW = oriented.width
                    val frameH = oriented.height
                    val mpImage = BitmapImageBuilder(oriented).build()
                    // Detection time is measured from here, so ms covers only the detector call,
                    // not the bitmap conversion.
                    val detectStart = SystemClock.elapsedRealtimeNanos()

                    // In alternating modes hand and pose detection take turns: hand on odd frames,
                    // pose on even frames.
                    val isAlternating = modality == "pose_hand_alternating" ||
                        (modality == "pose" && wholeBodyHandsOverlay)
                    val runFace = modality == "face"
                    // With no hand detector in alternating mode, runHand stays false and the pose
                    // branch runs every frame.
                    val runHand = modality == "hand" ||
                        (isAlternating && handLandmarker != null && frameCounter % 2L == 1L)
                    // Incremented after the parity check and only on processed frames, so skipped
                    // frames do not shift the alternation.
                    frameCounter += 1L

                    val feedback = if (runFace) {
                        val result = faceLandmarker?.detect(mpImage)
                        // Nanoseconds to fractional milliseconds: 12,500,000 ns gives 12.5 ms.
                        val ms = (SystemClock.elapsedRealtimeNanos() - detectStart) / 1_000_000f
                        val lms = result?.faceLandmarks()?.firstOrNull()
                        // The check for at least 455 points guards the largest anchor index, 454;
                        // a smaller or missing result clears the face overlay and yields null
                        // feedback.
                        if (lms != null && lms.size >= 455) {
                            // Four key landmarks used for scoring.
                            val anchorIdx = intArrayOf(1, 152, 234, 454)
                            for (j in anchorIdx.indices) {
                                val p = lms[anchorIdx[j]]
                                faceKeyBuffer[j * 3] = p.x()
                                faceKeyBuffer[j * 3 + 1] = p.y()
                                faceKeyBuffer[j * 3 + 2] = p.z()
                            }
                            // Named blendshapes in our fixed order. Anything missing stays 0.
                            faceBlendBuffer.fill(0f)
                            // Safe to unwrap because lms came from a non-null result. Only the
                            // first face's blendshape list is read, matching setNumFaces(1).
                            val blendshapes = result!!.faceBlendshapes().orElse(emptyList())
                            val first = blendshapes.firstOrNull()
                            if (first != null) {
                                for (cat in first) {
                                    when (cat.categoryName()) {
                                        "jawOpen" -> faceBlendBuffer[0] = cat.score()
                                        "mouthPucker" -> faceBlendBuffer[1] = cat.score()
                                        "mouthFunnel" -> faceBlendBuffer[2] = cat.score()
                                        "mouthSmileLeft" -> faceBlendBuffer[3] = cat.score()
                                        "mouthSmileRight" -> faceBlendBuffer[4] = cat.score()
                                        "cheekPuff" -> faceBlendBuffer[5] = cat.score()
                                        "browInnerUp" -> faceBlendBuffer[6] = cat.score()
                                        "eyeBlinkLeft" -> faceBlendBuffer[7] = cat.score()
                                    }
                                }
                            }
                            // Build (x, y) overlay points for every landmark.
                            val pts = FloatArray(lms.size * 2)
                            for (j in lms.indices) {
                                val p = lms[j]
                                pts[j * 2] = p.x()
                                pts[j * 2 + 1] = p.y()
                            }
                            lastFacePoints2d = pts
                            // A copy is stored because faceBlendBuffer is overwritten on the next
                            // face frame while the snapshot may still be held.
                            lastFaceBlendshapes = faceBlendBuffer.copyOf()
                            lastPosePoints3d = null
                            lastHandsPoints2d = emptyList()
                            // The face frame clears pose and hand overlays. The session's return
                            // value becomes feedback, and null means no callback for this frame.
                            session.pushFace(faceKeyBuffer, faceBlendBuffer, nowMs, ms)
                        } else {
                            lastFacePoints2d = null
                            lastFaceBlendshapes = null
                            null
                        }
                    } else if (runHand) {
                        val result = handLandmarker?.detect(mpImage)
                        val ms = (SystemClock.elapsedRealtimeNanos() - detectStart) / 1_000_000f
                        // An empty list, or a null result when no detector exists, goes to the
                        // else branch and clears the hand overlay.
                        val allHands = result?.landmarks().orEmpty()
                        if (allHands.isNotEmpty()) {
                            // Collect 2D skeleton buffers for up to 2 hands (21 → 42 floats each).
                            val overlayBuffers = ArrayList<FloatArray>(allHands.size)
                            for (handLms in allHands) {
                                // Hands with fewer than 21 points are left out of the overlay but
                                // do not stop the other hand being drawn.
                                if (handLms.size < 21) continue
                                val b = FloatArray(21 * 2)
                                for (i in 0 until 21) {
                                    b[i * 2] = handLms[i].x()
                                    b[i * 2 + 1] = handLms[i].y()
                                }
                                overlayBuffers.add(b)
                            }
                            lastHandsPoints2d = overlayBuffers
                            // In alternating mode the pose overlay from the previous frame is
                            // kept, so both skeletons appear together.
                            if (!isAlternating) lastPosePoints3d = null

                            // For scoring use the first detected hand.
                            val first = allHands.first()
                            // If the first hand is short, feedback is null even though the overlay
                            // was updated.
                            if (first.size >= 21) {
                                for (i in 0 until 21) {
                                    handBuffer[i * 3] = first[i].x()
                                    handBuffer[i * 3 + 1] = first[i].y()
                                    handBuffer[i * 3 + 2] = first[i].z()
                                }
                                val handedness = result?.handedness()?.firstOrNull()?.firstOrNull()
                                // With no handedness data the hand counts as right with confidence
                                // 0.9. Only the first hand's top category is read.
                                val isRight = handedness?.categoryName()?.equals("Right", ignoreCase = true) ?: true
                                val conf = handedness?.score() ?: 0.9f
                                session.pushHand(handBuffer, isRight, conf, nowMs, ms)
                            } else null
                        } else {
                            // No hand detected this frame; clear the overlay.
                            lastHandsPoints2d = emptyList()
                            null
                        }
                    } else {
                        val result = poseLandmarker?.detect(mpImage)
                        val ms = (SystemClock.elapsedRealtimeNanos() - detectStart) / 1_000_000f
                        val lms = result?.landmarks()?.firstOrNull()
                        // Any modality other than face or hand ends up in this branch; with no
                        // pose detector the result is null and so is the feedback.
                        if (lms != null && lms.size >= 33) {
                            // Build overlay-friendly 3D pose buffer in parallel with the scoring buffer.
                            val overlayPts = FloatArray(33 * 3)
                            for (i in 0 until 33) {
                                val lm = lms[i]
                                // Landmarks without a visibility value count as 0.9, which still
                                // passes the 0.35 overlay threshold below.
                                val v = lm.visibility().orElse(0.9f)
                                poseBuffer[i * 4] = lm.x()
                                poseBuffer[i * 4 + 1] = lm.y()
                                poseBuffer[i * 4 + 2] = lm.z()
                                poseBuffer[i * 4 + 3] = v
                                overlayPts[i * 3] = lm.x()
                                overlayPts[i * 3 + 1] = lm.y()
                                overlayPts[i * 3 + 2] = v     // index 2 holds visibility, not z
                            }
                            lastPosePoints3d = overlayPts
                            // Outside alternating mode, a pose frame clears any hand overlay left
                            // over.
                            if (!isAlternating) lastHandsPoints2d = emptyList()
                            session.pushPose(poseBuffer, nowMs, ms)
                        } else {
                            lastPosePoints3d = null
                            null
                        }
                    }

                    // Recycled only after detect has returned, because mpImage wraps this bitmap.
                    oriented.recycle()
                    // Updated even when feedback is null, so frames with no detection still
                    // respect the throttle.
                    lastProcessedMs = nowMs
                    if (feedback != null) {
                        // recommendedFps 12 or 15 gives 64 ms, 18 or 20 gives 48 ms, and 25 or 30
                        // gives 32 ms. Without feedback the previous interval stays.
                        recommendedMinIntervalMs = when {
                            feedback.recommendedFps <= 15 -> 64L
                            feedback.recommendedFps <= 20 -> 48L
                            else                          -> 32L
                        }
                        val snapshot = CameraOverlaySnapshot(
                            lastPosePoints3d,
                            lastHandsPoints2d,
                            lastFacePoints2d,
                            lastFaceBlendshapes,
                            frameW,
                            frameH,
                            run {
                                // Counts pose points whose visibility (index 2 in the overlay
                                // layout) is at least 0.35. Each hand buffer adds 42 / 2 = 21
                                // points, and the face adds its landmark count.
                                val poseCount = lastPosePoints3d?.let { arr ->
                                    (0 until 33).count { arr[it * 3 + 2] >= 0.35f }
                                } ?: 0
                                val handCount = lastHandsPoints2d.sumOf { it.size / 2 }
                                val faceCount = lastFacePoints2d?.let { it.size / 2 } ?: 0
                                poseCount + handCount + faceCount
                            },
                        )
                        // Called on the analyzer's thread, after all frame state has been updated.
                        onFeedback(feedback, snapshot)
                    }
                }
            }
        } catch (_: Throwable) {
        } finally {
            imageProxy.close()
        }
    }

    /**
     * Thermal status exists only from API 29 (Q); on older devices the session's thermal level is
     * never set here. SEVERE and above map to 2, MODERATE to 1, and lower to 0.
     */
    private fun updateThermalHint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val status = powerManager?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE
            val level = when {
                status >= PowerManager.THERMAL_STATUS_SEVERE -> 2
                status >= PowerManager.THERMAL_STATUS_MODERATE -> 1
                else -> 0
            }
            session.setThermalLevel(level)
        }
    }

    private fun rotateAndMirror(src: Bitmap, rotationDeg: Int, mirror: Boolean): Bitmap {
        // Returns the input itself when no transform is needed, which the caller detects by
        // reference before recycling.
        if (rotationDeg == 0 && !mirror) return src
        val m = Matrix()
        if (rotationDeg != 0) m.postRotate(rotationDeg.toFloat())
        // Bitmap.createBitmap sizes the result to the transformed bounds, so a 90° rotation of a
        // 640x480 frame yields 480x640. The scale then acts as a horizontal flip of the rotated
        // image.
        if (mirror) m.postScale(-1f, 1f, src.width / 2f, src.height / 2f)
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, false)
    }

    /**
     * Each close is wrapped so one failure does not stop the others from being released; the
     * references are nulled so a later ensureModelsReady would recreate them.
     */
    override fun close() {
        runCatching { poseLandmarker?.close() }
        runCatching { handLandmarker?.close() }
        runCatching { faceLandmarker?.close() }
        poseLandmarker = null
        handLandmarker = null
        faceLandmarker = null
    }
}
