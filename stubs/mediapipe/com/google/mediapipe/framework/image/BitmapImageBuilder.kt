/*
 * Stand-in for MediaPipe's image classes (com.google.mediapipe:tasks-vision, which no registry this
 * project reaches serves): only what CameraPoseAnalyzer calls. Compiled as the main source root
 * stubs/mediapipe.
 */
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

/** A frame handed to a landmarker; the stand-in keeps the bitmap it reads markers from. */
class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
