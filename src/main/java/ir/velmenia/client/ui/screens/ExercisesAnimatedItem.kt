/*
 * Shows DailyCompletionBanner in the enclosing column only once every exercise is done, animating
 * it in and out.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.ui.components.emilEaseOut

// List item that shows the daily completion banner once every exercise is done.
internal class ExercisesAnimatedItem(
    private val columnScope: ColumnScope,
    private val exercises: List<HomeProgramItemDto>,
    private val doneCount: Int,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The isNotEmpty check keeps the banner hidden for an empty list, where doneCount 0 would
        // otherwise equal size 0. On enter, the banner expands vertically and scales up from 95%
        // on a spring with damping 0.8 and stiffness 340, while it fades in over 220 ms. On exit,
        // it shrinks over 150 ms and fades out over 130 ms.
        columnScope.AnimatedVisibility(
          visible = exercises.isNotEmpty() && doneCount == exercises.size, 
          enter = expandVertically(
            spring(
              dampingRatio = 0.8f,
              stiffness = 340.0f,
            )
          ) +
              fadeIn(tween(220, easing = emilEaseOut)) +
              scaleIn(spring(
                dampingRatio = 0.8f,
                stiffness = 340.0f,
              ), initialScale = 0.95f),
          exit = shrinkVertically(tween(150)) +
              fadeOut(tween(130)),
        ) {
            // The banner receives the total exercise count, which equals doneCount whenever it is
            // visible.
            DailyCompletionBanner(exercises.size)
        }
    }
}
