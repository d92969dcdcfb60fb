/*
 * Closes the audio capture held in a shared mutable reference when the Compose effect is disposed,
 * doing nothing while the reference is null.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import ir.velmenia.client.vision.AudioDspCapture
import kotlin.jvm.internal.Ref

internal class AudioExerciseOverlayCaptureDisposable(
    private val capture: Ref.ObjectRef<AudioDspCapture?>
) : DisposableEffectResult {
    override fun dispose() {
        capture.element?.close()
    }
}
