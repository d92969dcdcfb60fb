/*
 * Fills a question button's row with an accent-tinted 16dp icon, a 4dp gap and a label. The label
 * shows the question count only when the count is positive.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QuestionAnswer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ir.velmenia.client.ui.theme.ClientPalette
import ir.velmenia.client.util.TehranUtils
import androidx.compose.ui.unit.dp

class QuestionButtonContent(
    private val palette: ClientPalette,
    private val questionCount: Int,
) {
    @Composable
    fun RowScope.Content() {
        Icon(Icons.Rounded.QuestionAnswer, null, Modifier.size(16.dp), tint = palette.accent)
        Spacer(Modifier.width(4.dp))
        // A count of 0 or below shows the bare word with no parentheses. A count of 3 shows the
        // word followed by the result of TehranUtils.toPersianDigits(3) in parentheses.
        Text(
            if (questionCount > 0) "سوال (${TehranUtils.toPersianDigits(questionCount)})" else "سوال",
            color = palette.textPrimary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
