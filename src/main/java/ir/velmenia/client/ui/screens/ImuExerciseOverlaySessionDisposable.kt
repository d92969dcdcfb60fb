/*
 * Closes the vision engine session when the Compose effect that owns it is disposed.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import ir.velmenia.client.vision.VisionEngineSession

internal class ImuExerciseOverlaySessionDisposable(
    private val session: VisionEngineSession
) : DisposableEffectResult {
    override fun dispose() {
        session.close()
    }
}
