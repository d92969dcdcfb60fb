package ir.velmenia.client.ui.screens

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import ir.velmenia.client.vision.VisionEngineSession

internal class AudioExerciseOverlayDisposable2(
    private val session: VisionEngineSession,
    private val disposableEffectScope: DisposableEffectScope,
    private val toneGen: ToneGenerator?
) : DisposableEffectResult {
    override fun dispose() {
        // The session is closed before the tone generator; a null generator is skipped.
        session.close()
        // Releasing the tone generator may throw; failures are ignored.
        disposableEffectScope.runCatching { toneGen?.release() }
    }
}
