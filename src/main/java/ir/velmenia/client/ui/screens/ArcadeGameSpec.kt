/*
 * Immutable description of one arcade game: its Persian texts, category, icon, display mode,
 * session length in seconds and bundled asset path.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class ArcadeGameSpec(
    val id: String,
    val titleFa: String,
    val descriptionFa: String,
    val category: ArcadeGameCategory,
    val modality: String,
    val metricKind: String,
    val interactionLabelFa: String,
    val sourceFa: String,
    val mechanicFa: String,
    val themeColor: Long,
    val icon: ImageVector,
    val durationSec: Int,
    val displayMode: GameDisplayMode,
    val assetPath: String
)
