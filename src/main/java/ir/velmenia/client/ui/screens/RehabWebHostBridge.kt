/*
 * Exposes three JavaScript-callable methods to a web page and forwards each call to a Kotlin
 * callback by posting it on the given handler, because JavascriptInterface methods are invoked off
 * the main thread.
 */
package ir.velmenia.client.ui.screens

import android.os.Handler
import android.webkit.JavascriptInterface

internal class RehabWebHostBridge(
    private val mainHandler: Handler,
    private val onScoreUpdate: (Int, Int, String, String) -> Unit,
    private val onGameComplete: (Int, Int) -> Unit,
    private val onTriggerHaptic: () -> Unit
) {
    @JavascriptInterface
    fun reportScore(score: Int, combo: Int, level: String?, telemetry: String?) {
        // Null strings from JavaScript become empty, and combo is raised to at least 1, so a
        // reported combo of 0 arrives as 1.
        mainHandler.post { onScoreUpdate(score, combo.coerceAtLeast(1), level.orEmpty(), telemetry.orEmpty()) }
    }

    @JavascriptInterface
    fun completeGame(score: Int, maxCombo: Int) {
        mainHandler.post { onGameComplete(score, maxCombo.coerceAtLeast(1)) }
    }

    @JavascriptInterface
    fun triggerHaptic() {
        mainHandler.post { onTriggerHaptic() }
    }
}
