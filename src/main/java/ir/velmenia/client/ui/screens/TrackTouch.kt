/*
 * Reads pointer events until its coroutine is cancelled, normalizing the first change of each
 * event to the input area. Pressed points join a trail capped at 240 entries, dropping the oldest
 * first. Every event, pressed or not, is sent to the session, and the feedback it returns replaces
 * the shared state before the change is consumed.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import ir.velmenia.client.vision.VisionEngineSession
import ir.velmenia.client.vision.VisionFrameFeedback

internal suspend fun AwaitPointerEventScope.trackTouch(
    trail: SnapshotStateList<Offset>,
    session: VisionEngineSession,
    feedback: MutableState<VisionFrameFeedback>
) {
    while (true) {
        val event = this.awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: continue
        // Normalize the pointer position to the 0..1 range of the input area.
        val w = size.width.toFloat().coerceAtLeast(1f)
        val h = size.height.toFloat().coerceAtLeast(1f)
        // A touch at x 450 on a 300-wide area gives 1.5, which is clamped to 1.
        val nx = (change.position.x / w).coerceIn(0f, 1f)
        val ny = (change.position.y / h).coerceIn(0f, 1f)
        if (change.pressed) {
            trail.add(Offset(nx, ny))
            if (trail.size > 240) trail.removeAt(0)
        }
        feedback.value = session.pushTouch(nx, ny, change.pressure, change.pressed, System.currentTimeMillis())
        change.consume()
    }
}
