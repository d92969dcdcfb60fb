/*
 * Stand-in for MediaPipe's face landmarker (com.google.mediapipe:tasks-vision and its models,
 * not reachable here): the members CameraPoseAnalyzer calls. The 478 face landmarks are read from
 * face marker pixels in the given frame (see MarkerScan), and the blendshapes are measured from
 * those landmarks. Main source root stubs/mediapipe.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.MarkerScan
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional
import kotlin.math.hypot

class FaceLandmarker private constructor(private val outputBlendshapes: Boolean) : AutoCloseable {
    fun detect(image: MPImage): FaceLandmarkerResult {
        val face = MarkerScan.scan(image.bitmap, MarkerScan.FACE, 478)
        return FaceLandmarkerResult(
            listOfNotNull(face),
            if (outputBlendshapes) Optional.of(listOfNotNull(face?.let { blendshapes(it) })) else Optional.empty(),
        )
    }

    override fun close() {}

    /**
     * Measured against face width (cheek 234 to cheek 454): the lip gap (13-14) opens the jaw, a
     * narrow mouth (corners 61-291) is a pucker, and a corner above the lips' middle is a smile.
     * Shapes whose landmarks are missing are left out.
     */
    private fun blendshapes(lms: List<NormalizedLandmark>): List<Category> {
        fun seen(vararg ids: Int) = ids.all { lms[it].visibility().get() > 0f }
        fun d(i: Int, j: Int) = hypot(lms[i].x() - lms[j].x(), lms[i].y() - lms[j].y())
        if (!seen(234, 454)) return emptyList()
        val width = d(234, 454).coerceAtLeast(1e-4f)
        val out = ArrayList<Category>()
        if (seen(13, 14)) out += Category("jawOpen", (d(13, 14) / width / 0.4f).coerceIn(0f, 1f))
        if (seen(61, 291)) out += Category("mouthPucker", (1f - d(61, 291) / width / 0.45f).coerceIn(0f, 1f))
        if (seen(13, 14, 61, 291)) {
            val lipMiddleY = (lms[13].y() + lms[14].y()) / 2f
            out += Category("mouthSmileLeft", ((lipMiddleY - lms[291].y()) / width / 0.1f).coerceIn(0f, 1f))
            out += Category("mouthSmileRight", ((lipMiddleY - lms[61].y()) / width / 0.1f).coerceIn(0f, 1f))
        }
        return out
    }

    class FaceLandmarkerOptions private constructor(internal val outputBlendshapes: Boolean) {
        class Builder {
            private var outputBlendshapes = false
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumFaces(count: Int) = this
            fun setMinFaceDetectionConfidence(value: Float) = this
            fun setMinFacePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun setOutputFaceBlendshapes(value: Boolean) = apply { outputBlendshapes = value }
            fun build() = FaceLandmarkerOptions(outputBlendshapes)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options.outputBlendshapes)
    }
}

class FaceLandmarkerResult internal constructor(
    private val faceLandmarks: List<List<NormalizedLandmark>>,
    private val faceBlendshapes: Optional<List<List<Category>>>,
) {
    fun faceLandmarks() = faceLandmarks
    fun faceBlendshapes() = faceBlendshapes
}
