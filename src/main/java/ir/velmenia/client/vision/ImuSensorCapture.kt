package ir.velmenia.client.vision

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.io.Closeable

/**
 * Feeds the accelerometer, with the latest gyroscope rates, into the session on every
 * accelerometer sample; each push's feedback goes to onFeedback on the main thread. A device
 * without an accelerometer gets onError; the gyroscope is optional.
 */
class ImuSensorCapture(
    context: Context,
    private val session: VisionEngineSession,
    private val onFeedback: (VisionFrameFeedback) -> Unit,
    private val onError: (String) -> Unit,
) : SensorEventListener, Closeable {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val gyro = FloatArray(3)

    fun start() {
        val manager = sensorManager
        val accelerometer = manager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (manager == null || accelerometer == null) {
            onError("حسگر حرکتی در این گوشی پیدا نشد.")
            return
        }
        manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values
        when (event.sensor?.type) {
            // Rates are kept for the next accelerometer sample, which carries the push.
            Sensor.TYPE_GYROSCOPE -> v.copyInto(gyro, 0, 0, 3)
            Sensor.TYPE_ACCELEROMETER ->
                onFeedback(session.pushImu(v[0], v[1], v[2], gyro[0], gyro[1], gyro[2], event.timestamp / 1_000_000L))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun close() {
        sensorManager?.unregisterListener(this)
    }
}
