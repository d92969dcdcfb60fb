/*
 * Compose disposal hook that closes the audio and IMU captures held in the shared references at
 * dispose time, so it sees later assignments, and skips any that are null.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import ir.velmenia.client.vision.AudioDspCapture
import ir.velmenia.client.vision.ImuSensorCapture

import kotlin.jvm.internal.Ref

class CaptureDisposer(
    val audioCap: Ref.ObjectRef<AudioDspCapture?>,
    val imuCap: Ref.ObjectRef<ImuSensorCapture?>
) : DisposableEffectResult {
    override fun dispose() {
        audioCap.element?.close()
        imuCap.element?.close()
    }
}
