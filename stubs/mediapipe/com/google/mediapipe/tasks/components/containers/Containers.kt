/*
 * Stand-in for MediaPipe's result containers (com.google.mediapipe:tasks-vision, not reachable
 * here): only the accessors CameraPoseAnalyzer calls. Main source root stubs/mediapipe.
 */
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(
    private val x: Float,
    private val y: Float,
    private val z: Float,
    private val visibility: Float,
) {
    fun x() = x
    fun y() = y
    fun z() = z
    fun visibility(): Optional<Float> = Optional.of(visibility)
}

class Category(private val categoryName: String, private val score: Float) {
    fun categoryName() = categoryName
    fun score() = score
}
