/*
 * Closes the IMU sensor capture held in a shared mutable reference when the Compose effect is
 * disposed, doing nothing while the reference is null.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import ir.velmenia.client.vision.ImuSensorCapture
import kotlin.jvm.internal.Ref

internal class ImuExerciseOverlayCaptureDisposable(
    private val imu: Ref.ObjectRef<ImuSensorCapture?>
) : DisposableEffectResult {
    override fun dispose() {
        imu.element?.close()
    }
}
