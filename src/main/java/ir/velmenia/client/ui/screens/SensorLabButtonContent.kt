/*
 * Fills the benchmark button's row from the benchRunning flag. While a run is in progress, it
 * shows an 18dp spinner in the palette's onAccent colour and a progress label. Otherwise it shows
 * a play icon of the same size and the start label.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.velmenia.client.ui.theme.ClientPalette

@Composable
internal fun RowScope.SensorLabButtonContent(
    palette: ClientPalette,
    benchRunning: Boolean,
) {
    if (benchRunning) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = palette.onAccent,
            strokeWidth = 2.dp,
        )
        // The gap is 8dp beside the spinner but 6dp beside the icon.
        Spacer(Modifier.width(8.dp))
        Text("در حال اجرای بنچمارک...")
    } else {
        // The null description leaves the icon to screen readers as decoration, since the text
        // beside it labels the button.
        Icon(
            imageVector = Icons.Rounded.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("اجرای بنچمارک کامل هر ۶ موتور")
    }
}
