/*
 * Stand-in for MediaPipe's pose landmarker (com.google.mediapipe:tasks-vision and its models,
 * not reachable here): the members CameraPoseAnalyzer calls. The 33 body landmarks are read from
 * pose marker pixels in the given frame (see MarkerScan), never fixed. Main source root
 * stubs/mediapipe.
 */
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.MarkerScan
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarker private constructor() : AutoCloseable {
    fun detect(image: MPImage): PoseLandmarkerResult =
        PoseLandmarkerResult(listOfNotNull(MarkerScan.scan(image.bitmap, MarkerScan.POSE, 33)))

    override fun close() {}

    class PoseLandmarkerOptions private constructor() {
        class Builder {
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumPoses(count: Int) = this
            fun setMinPoseDetectionConfidence(value: Float) = this
            fun setMinPosePresenceConfidence(value: Float) = this
            fun setMinTrackingConfidence(value: Float) = this
            fun build() = PoseLandmarkerOptions()
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker()
    }
}

class PoseLandmarkerResult internal constructor(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks() = landmarks
}
