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
    private val stateDelegate: State<ClientUiState>
) {
    /**
     * Reading stateDelegate.value inside the lambda, rather than taking a snapshot in the
     * constructor, makes each recomposition render the latest ClientUiState.
     */
    val content: @Composable AnimatedContentScope.(MainTab) -> Unit = { tab ->
        when (tab) {
            // Tab changes from here go through viewModel.selectTab, so the shell's selected tab
            // follows view model state.
            MainTab.CHANNEL -> {
                // Each callback is wrapped in remember(viewModel), so the same lambda instance is
                // reused across recompositions while the view model is unchanged. Remembered
                // values belong to this branch only, so switching tabs discards them and they are
                // rebuilt when the tab returns.
                ChannelFeedScreen(
                    state = stateDelegate.value,
                    onDeleteNote = remember(viewModel) { { viewModel.deleteManualNote(it) } },
                    onRefresh = remember(viewModel) { { viewModel.refreshSync(force = false) } },
                    onAddExerciseYoutube = remember(viewModel) { { viewModel.addExerciseFromYoutube(it) } },
                    onAddExerciseYoutubeBilingual = remember(viewModel) { { enUrl, faUrl ->
                        viewModel.addExerciseFromYoutubeBilingual(enUrl, faUrl)
                    } },
                    onAddExerciseManual = remember(viewModel) { { viewModel.addExerciseManual(it) } },
                    onEditExerciseMeta = remember(viewModel) { { viewModel.editExerciseMetadata(it) } },
                    onDeleteExercise = remember(viewModel) { { viewModel.deleteExerciseCategory(it) } },
                    onClearExercises = remember(viewModel) { { viewModel.clearExercises() } },
                    onAddHomeExerciseYoutube = remember(viewModel) { { viewModel.addHomeExerciseFromYoutube(it) } },
                    onAddHomeExerciseManual = remember(viewModel) { { viewModel.addHomeExerciseManual(it) } },
                    onEditHomeMeta = remember(viewModel) { { id, meta -> viewModel.editHomeExerciseMetadata(id, meta) } },
                    onDeleteHomeExercise = remember(viewModel) { { viewModel.deleteHomeExercise(it) } },
                    onClearHomeExercises = remember(viewModel) { { viewModel.clearHomeExercises() } },
                    onRequestCallNow = remember(viewModel) { { viewModel.requestCallNow(it) } },
                    onGoToAppointments = remember(viewModel) { { viewModel.selectTab(MainTab.APPOINTMENTS) } },
                    onDialPhone = onDialPhone,
                    onLaunchQr = onLaunchQr,
                    onCancelCallNow = remember(viewModel) { { viewModel.cancelCallNowRequest() } }
                )
            }
            MainTab.APPOINTMENTS -> {
                // This tab reads state only; its actions go to host callbacks and never reach the
                // view model.
                AppointmentsScreen(
                    state = stateDelegate.value,
                    onDialPhone = onDialPhone,
                    onOpenMap = onOpenMap
                )
            }
            MainTab.PROGRESS -> {
                // Setting a reminder time always enables the reminder. Linking reuses the same QR
                // launcher as the channel tab.
                ProgressSettingsScreen(
                    state = stateDelegate.value,
                    onReminderToggled = remember(viewModel) { { enabled: Boolean -> viewModel.setReminder(enabled) } },
                    onReminderTimeSet = remember(viewModel) { { hour: Int, minute: Int -> viewModel.setReminder(true, hour, minute) } },
                    onLoadExerciseLog = remember(viewModel) { { cat -> viewModel.loadExerciseLog(cat) } },
                    onClearExerciseLog = remember(viewModel) { { viewModel.clearExerciseLog() } },
                    onLinkQr = onLaunchQr,
                    onUnlinkQr = remember(viewModel) { { viewModel.unlinkFromServer() } },
                    onThemeToggled = remember(viewModel) { { viewModel.toggleTheme() } }
                )
            }
        }
    }
}
