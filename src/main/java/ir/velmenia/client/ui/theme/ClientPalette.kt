package ir.velmenia.client.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors of one discipline in one mode. [paletteFor] builds it with positional arguments, so the
 * parameter order is part of the contract with that function.
 */
data class ClientPalette(
    val background: Color,
    val backgroundSecondary: Color,
    val surface: Color,
    val surfaceSubtle: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    // A muted tone of the accent; paletteFor sets it though no screen reads it yet.
    val accentMuted: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val dockBg: Color,
    // The dock's raised tone; paletteFor sets it though no screen reads it yet.
    val dockSurface: Color,
    val dockRim: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val isDark: Boolean,
)
