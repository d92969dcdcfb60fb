/*
 * Draws an auto-mirrored rounded back arrow that flips in right-to-left layouts, tinted with the
 * palette's primary text colour, with a fixed screen-reader description.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import ir.velmenia.client.ui.theme.ClientPalette

@Composable
internal fun SensorLabBackIcon(palette: ClientPalette) {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "بازگشت",
        tint = palette.textPrimary,
    )
}
