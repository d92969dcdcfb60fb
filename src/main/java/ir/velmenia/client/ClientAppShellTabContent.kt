/*
 * Picks the screen composable for the selected MainTab and wires its callbacks either to
 * ClientPortalViewModel actions or to host-supplied lambdas for dialing, QR launch and maps. The
 * content lambda is meant to be given to an animated content host keyed by tab. Screen actions
 * flow back into the view model, and the screens receive the shared ClientUiState.
 */
package ir.velmenia.client

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.MainTab
import ir.velmenia.client.ui.screens.AppointmentsScreen
import ir.velmenia.client.ui.screens.ChannelFeedScreen
import ir.velmenia.client.ui.screens.ProgressSettingsScreen

/** Screen shown for each [MainTab] inside the shell's animated tab content. */
internal class ClientAppShellTabContent(
    private val viewModel: ClientPortalViewModel,
    private val onDialPhone: (String) -> Unit,
    private val onLaunchQr: () -> Unit,
    private val onOpenMap: (String) -> Unit,
    private val state: State<ClientUiState>
) {
    /**
     * Reading state.value inside the lambda, rather than taking a snapshot in the
     * constructor, makes each recomposition render the latest ClientUiState.
     */
    val content: @Composable AnimatedContentScope.(MainTab) -> Unit = { tab ->
        when (tab) {
            // remember(viewModel) keeps each wrapper lambda the same instance across
            // recompositions while the view model is unchanged, so the screen is not handed new
            // callback objects on every state change.
            MainTab.CHANNEL -> {
                // The Appointments shortcut switches tabs through viewModel.selectTab rather than
                // navigating directly. Dial and QR are passed through as given because they are
                // constructor values.
                ChannelFeedScreen(
                    state = state.value,
                    onRefresh = remember(viewModel) { { viewModel.refreshSync() } },
                    onSelectChannel = remember(viewModel) { { viewModel.selectChannel(it) } },
                    onToggleComplete = remember(viewModel) { { viewModel.toggleComplete(it) } },
                    onSelectEffort = remember(viewModel) { { itemId, level -> viewModel.selectEffort(itemId, level) } },
                    onToggleTimer = remember(viewModel) { { viewModel.toggleTimer(it) } },
                    onResetTimer = remember(viewModel) { { viewModel.resetTimer(it) } },
                    onOpenQA = remember(viewModel) { { viewModel.openQA(it) } },
                    onOpenVision = remember(viewModel) { { viewModel.openVision(it) } },
                    onGoToAppointments = remember(viewModel) { { viewModel.selectTab(MainTab.APPOINTMENTS) } },
                    onDialPhone = onDialPhone,
                    onLaunchQr = onLaunchQr
                )
            }
            // Uses no view model actions, and clinic dialing reuses the same onDialPhone as the
            // channel feed.
            MainTab.APPOINTMENTS -> {
                AppointmentsScreen(
                    state = state.value,
                    onDialClinic = onDialPhone,
                    onOpenMap = onOpenMap
                )
            }
            // Picking a time also enables the reminder: choosing 8:30 calls setReminder(true, 8,
            // 30), while the toggle passes only the enabled flag. QR scanning reuses onLaunchQr.
            MainTab.PROGRESS -> {
                ProgressSettingsScreen(
                    state = state.value,
                    onToggleReminder = remember(viewModel) { { enabled: Boolean -> viewModel.setReminder(enabled) } },
                    onChangeReminderTime = remember(viewModel) { { hour: Int, minute: Int -> viewModel.setReminder(true, hour, minute) } },
                    onToggleLargeText = remember(viewModel) { { enabled: Boolean -> viewModel.setLargeText(enabled) } },
                    onToggleDarkTheme = remember(viewModel) { { viewModel.toggleDarkTheme() } },
                    onScanQr = onLaunchQr,
                    onOpenSensorLab = remember(viewModel) { { viewModel.openSensorLab() } },
                    onLogout = remember(viewModel) { { viewModel.logout() } }
                )
            }
        }
    }
}
