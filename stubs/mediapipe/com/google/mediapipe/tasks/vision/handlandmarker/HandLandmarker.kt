/*
 * Stand-in for MediaPipe's hand landmarker (com.google.mediapipe:tasks-vision and its models,
 * not reachable here): the members CameraPoseAnalyzer calls. Each hand's 21 landmarks are read
 * from right- or left-hand marker pixels in the given frame (see MarkerScan); handedness follows
 * the marker and its score is the share of the hand's landmarks seen. Main source root
 * stubs/mediapipe.
 */
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.MarkerScan
import com.google.mediapipe.tasks.vision.core.RunningMode

class HandLandmarker private constructor(private val numHands: Int) : AutoCloseable {
    fun detect(image: MPImage): HandLandmarkerResult {
        val hands = listOf(MarkerScan.RIGHT_HAND to "Right", MarkerScan.LEFT_HAND to "Left")
            .mapNotNull { (tag, side) -> MarkerScan.scan(image.bitmap, tag, 21)?.let { it to side } }
            .take(numHands)
        return HandLandmarkerResult(
            hands.map { it.first },
            hands.map { (lms, side) -> listOf(Category(side, lms.count { it.visibility().get() > 0f } / 21f)) },
        )
    }

    override fun close() {}

    class HandLandmarkerOptions private constructor(internal val numHands: Int) {
        class Builder {
            private var numHands = 1
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumHands(count: Int) = apply { numHands = count }
            fun setMinHandDetectionConfidence(value: Float) = this
            fun setMinHandPresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = HandLandmarkerOptions(numHands)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options.numHands)
    }
}

class HandLandmarkerResult internal constructor(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val handedness: List<List<Category>>,
) {
    fun landmarks() = landmarks
    fun handedness() = handedness
}
