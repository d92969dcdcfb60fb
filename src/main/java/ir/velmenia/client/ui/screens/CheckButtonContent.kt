/*
 * Fills a completion button's row with an icon, a fixed 6dp gap and a label, all chosen from the
 * single isDone flag. Only the label animates when the flag flips; the icon changes without a
 * transition.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CheckButtonContent(
    private val isDone: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        // The icon swaps between CheckCircle and Check at once, with no animation.
        Icon(if (isDone) Icons.Rounded.CheckCircle else Icons.Rounded.Check, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // AnimatedContent crossfades when isDone changes. The new text fades in over 150ms while
        // the old one fades out over 110ms, so the outgoing label is gone 40ms before the incoming
        // one is fully shown.
        AnimatedContent(
            isDone,
            transitionSpec = { fadeIn(tween(150)) togetherWith fadeOut(tween(110)) },
            label = "checkBtnText",
        ) { done -> Text(if (done) "ثبت شد" else "انجام شد") }
    }
}
