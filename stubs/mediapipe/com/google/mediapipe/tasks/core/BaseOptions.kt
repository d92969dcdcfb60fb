/*
 * Stand-in for MediaPipe's task options (com.google.mediapipe:tasks-vision, not reachable here):
 * only what CameraPoseAnalyzer calls. The stand-in landmarkers read markers, not a model file, so
 * the model path and the delegate are accepted and not used. Main source root stubs/mediapipe.
 */
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor() {
    class Builder {
        fun setModelAssetPath(path: String) = this
        fun setDelegate(delegate: Delegate) = this
        fun build() = BaseOptions()
    }

    companion object {
        fun builder() = Builder()
    }
}
