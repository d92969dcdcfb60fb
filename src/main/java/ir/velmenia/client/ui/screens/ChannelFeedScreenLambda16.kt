package ir.velmenia.client.ui.screens

import androidx.compose.runtime.Composer
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto

// Forwards the captured arguments, the composer and the change flags to channelFeedLambda16.
class ChannelFeedScreenLambda16(
    private val index: Int,
    private val count: Int,
    private val item: HomeProgramItemDto,
    private val isDone: Boolean,
    private val title: String,
    private val isTimerRunning: Boolean,
    private val isExpanded: Boolean,
    private val elapsedSeconds: Int,
    private val durationSeconds: Int,
    private val canReset: Boolean,
    private val onStart: () -> Unit,
    private val onSelectLevel: (String?) -> Unit,
    private val onOpenVideo: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onMore: () -> Unit,
    private val onRetry: () -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * changed belongs to this call, while changedFlags and defaultFlags keep the values fixed when
     * the object was built.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        // The order must match channelFeedLambda16. Swapped () -> Unit callbacks or swapped Int
        // pairs, such as elapsedSeconds and durationSeconds, would compile without any error.
        channelFeedLambda16(
          index, 
          count, 
          item, 
          isDone, 
          title, 
          isTimerRunning, 
          isExpanded, 
          elapsedSeconds, 
          durationSeconds, 
          canReset, 
          onStart, 
          onSelectLevel, 
          onOpenVideo, 
          onDismiss, 
          onMore, 
          onRetry, 
          changedFlags, 
          defaultFlags, 
          composer, 
          changed
        )
    }
}
