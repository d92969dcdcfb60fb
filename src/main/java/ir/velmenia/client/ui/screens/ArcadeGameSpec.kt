package ir.velmenia.client.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because this is a data class, equality and copy() cover every field, including the icon and
 * display mode.
 */
data class ArcadeGameSpec(
    val id: String,
    val titleFa: String,
    val subtitleFa: String,
    val category: ArcadeGameCategory,
    val modality: String,
    val metricKind: String,
    val badgeFa: String,
    val engineTagFa: String,
    val goalFa: String,
    val accentHex: Long,
    val icon: ImageVector,
    val targetScore: Int,
    val displayMode: GameDisplayMode,
    val webEntryPath: String
)
