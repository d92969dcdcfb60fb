/*
 * Holds the display data for one tile: an identifier, a title and subtitle, an icon and the home
 * program item it carries.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto

internal data class SandboxEngineTile(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val item: HomeProgramItemDto
)
