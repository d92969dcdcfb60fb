/*
 * Closes the given vision engine session when its Compose effect is disposed.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import ir.velmenia.client.vision.VisionEngineSession

class SessionDisposer(val session: VisionEngineSession) : DisposableEffectResult {
    override fun dispose() {
        session.close()
    }
}
