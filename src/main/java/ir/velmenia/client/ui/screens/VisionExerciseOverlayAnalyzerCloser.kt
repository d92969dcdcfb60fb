/*
 * Returned from a DisposableEffect, so leaving composition or changing the effect's keys closes
 * the pose analyzer.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import ir.velmenia.client.vision.CameraPoseAnalyzer

class VisionExerciseOverlayAnalyzerCloser(private val activeAnalyzer: CameraPoseAnalyzer) :
    DisposableEffectResult {
    override fun dispose() {
        activeAnalyzer.close()
    }
}
