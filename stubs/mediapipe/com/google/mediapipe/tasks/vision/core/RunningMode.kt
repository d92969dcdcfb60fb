/*
 * Stand-in for MediaPipe's vision core (com.google.mediapipe:tasks-vision, not reachable here):
 * the running mode CameraPoseAnalyzer sets, and the marker reader that the stand-in landmarkers
 * use in place of models. Main source root stubs/mediapipe.
 */
package com.google.mediapipe.tasks.vision.core

import android.graphics.Bitmap
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

/** Every frame is detected on its own, as CameraPoseAnalyzer asks. */
enum class RunningMode { IMAGE }

/**
 * How the stand-in sees: a landmark is drawn into the frame as a patch of marker pixels, opaque,
 * whose blue channel names the body part ([POSE], [RIGHT_HAND], [LEFT_HAND], [FACE]) and whose red
 * and green channels hold the landmark's index (red × 256 + green). A landmark is the centroid of
 * its pixels in normalised frame coordinates; one without pixels has visibility 0.
 */
internal object MarkerScan {
    const val POSE = 0xF1
    const val RIGHT_HAND = 0xF2
    const val LEFT_HAND = 0xF3
    const val FACE = 0xF4

    /** Null when the frame holds no marker of [tag]; otherwise [count] landmarks. */
    fun scan(bitmap: Bitmap, tag: Int, count: Int): List<NormalizedLandmark>? {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val sumX = FloatArray(count)
        val sumY = FloatArray(count)
        val n = IntArray(count)
        for (i in pixels.indices) {
            val p = pixels[i]
            if ((p and 0xFF) != tag || (p ushr 24) != 0xFF) continue
            val idx = ((p shr 16) and 0xFF) * 256 + ((p shr 8) and 0xFF)
            if (idx >= count) continue
            sumX[idx] += i % w + 0.5f
            sumY[idx] += i / w + 0.5f
            n[idx]++
        }
        if (n.all { it == 0 }) return null
        return List(count) { k ->
            if (n[k] == 0) NormalizedLandmark(0f, 0f, 0f, 0f)
            else NormalizedLandmark(sumX[k] / n[k] / w, sumY[k] / n[k] / h, 0f, 1f)
        }
    }
}
