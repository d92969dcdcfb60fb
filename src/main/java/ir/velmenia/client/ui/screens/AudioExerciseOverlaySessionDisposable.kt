/*
 * Ends a vision engine session and releases an optional tone generator when the Compose effect is
 * disposed.
 */
package ir.velmenia.client.ui.screens

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult
import ir.velmenia.client.vision.VisionEngineSession

internal class AudioExerciseOverlaySessionDisposable(
    private val session: VisionEngineSession,
    private val toneGen: ToneGenerator?
) : DisposableEffectResult {
    override fun dispose() {
        // The session is closed before the tone generator is released, so a failing release cannot
        // leave the session open.
        session.close()
        // Releasing the tone generator may throw; failures are ignored.
        runCatching { toneGen?.release() }
    }
}
