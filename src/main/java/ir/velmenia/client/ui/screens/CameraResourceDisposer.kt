/*
 * Compose disposal hook that closes the pose analyzer, if one is present, and shuts down the
 * camera executor when the effect leaves composition.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import ir.velmenia.client.vision.CameraPoseAnalyzer

class CameraResourceDisposer(
    val activeAnalyzer: CameraPoseAnalyzer?,
    val cameraExecutor: java.util.concurrent.ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        activeAnalyzer?.close()
        cameraExecutor.shutdown()
    }
}
