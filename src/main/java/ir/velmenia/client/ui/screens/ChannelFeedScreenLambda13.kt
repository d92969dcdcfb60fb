package ir.velmenia.client.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composer
import ir.velmenia.client.ui.ClientUiState

// Forwards the captured arguments, the composer and the change flags to channelFeedLambda13.
class ChannelFeedScreenLambda13(
    private val state: ClientUiState,
    private val onOpenProgram: (String?) -> Unit,
    private val onBack: () -> Unit,
    private val onSelectDay: (String?) -> Unit,
    private val onSelectEffort: (String?, String?) -> Unit,
    private val onToggleComplete: (String?) -> Unit,
    private val onToggleTimer: (String?) -> Unit,
    private val onResetTimer: (String?) -> Unit,
    private val onRetry: () -> Unit,
    private val onOpenSession: (String?) -> Unit,
    private val onOpenNote: (String?) -> Unit,
    private val onSend: (String?, List<Uri>) -> Unit,
    private val onDismiss: (String?) -> Unit,
    private val onPrimary: () -> Unit,
    private val onOpenDetail: (String?) -> Unit,
    private val onClose: () -> Unit,
    private val onFilter: (String?) -> Unit,
    private val onRefresh: () -> Unit,
    private val onMore: () -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The composer and changed come from the current call, while changedFlags and defaultFlags are
     * the values captured at construction. Both sets are passed on as separate arguments.
     */
    override operator fun invoke(composer: Composer?, changed: Int) {
        // The argument order must match channelFeedLambda13 exactly. Many callbacks share the type
        // (String?) -> Unit or () -> Unit, so a swap still compiles but wires the wrong action.
        channelFeedLambda13(
          state, 
          onOpenProgram, 
          onBack, 
          onSelectDay, 
          onSelectEffort, 
          onToggleComplete, 
          onToggleTimer, 
          onResetTimer, 
          onRetry, 
          onOpenSession, 
          onOpenNote, 
          onSend, 
          onDismiss, 
          onPrimary, 
          onOpenDetail, 
          onClose, 
          onFilter, 
          onRefresh, 
          onMore, 
          changedFlags, 
          defaultFlags, 
          composer, 
          changed
        )
    }
}
