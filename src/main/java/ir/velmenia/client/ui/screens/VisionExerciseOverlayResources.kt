/*
 * Disposal result that closes the vision session, shuts down the executor and releases the
 * optional tone generator, in that order.
 */
package ir.velmenia.client.ui.screens

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

import ir.velmenia.client.vision.VisionEngineSession

import java.util.concurrent.ExecutorService

class VisionExerciseOverlayResources(
    private val visionSession: VisionEngineSession,
    private val executor: ExecutorService,
    private val toneGen: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        visionSession.close()
        executor.shutdown()
        // A failure while releasing the tone generator is swallowed, so disposal still completes.
        runCatching { toneGen?.release() }
    }
}
