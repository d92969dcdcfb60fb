package ir.velmenia.client

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.components.RehabHomeShell
import ir.velmenia.client.ui.components.emilEaseOut
import ir.velmenia.client.ui.screens.AuthClientScreen
import ir.velmenia.client.ui.screens.ChannelFeedOverlays
import ir.velmenia.client.ui.screens.SensorExerciseOverlay
import ir.velmenia.client.ui.screens.SensorLabScreen
import ir.velmenia.client.ui.screens.todayExercises
import ir.velmenia.client.ui.theme.RehabClientTheme
import kotlinx.coroutines.delay

/**
 * Root of the UI. Signed out with no imported plan it is the sign-in screen; otherwise the home
 * shell with its dock, the tab content and the overlays the state opens above them. The host
 * supplies the QR scan, dial and maps actions because they need the activity.
 */
@Composable
fun ClientAppShell(
    viewModel: ClientPortalViewModel,
    onScanRequest: () -> Unit,
    onDial: (String) -> Unit,
    onOpenAddress: (String) -> Unit,
) {
    // The State object itself goes to the tab content, so each tab reads the latest value when it
    // recomposes.
    val stateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val state by stateHolder
    val context = LocalContext.current

    // Cleared once shown, so the same message text can be shown again later.
    LaunchedEffect(state.toastMessage) {
        val message = state.toastMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.clearToast()
    }

    RehabClientTheme(discipline = state.activeDiscipline(), darkTheme = state.darkTheme, largeText = state.largeTextEnabled) {
        // An imported plan is usable without an account, so only a user with neither sees sign-in.
        if (!state.isAuthenticated && state.standalonePlans.isEmpty()) {
            AuthClientScreen(
                state = state,
                onPhoneChange = viewModel::updatePhone,
                onRequestOtp = viewModel::requestOtp,
                onOtpChange = viewModel::updateOtpCode,
                onVerifyOtp = viewModel::verifyOtp,
                onBackToPhone = viewModel::backToPhoneStep,
                onScanQr = onScanRequest,
            )
        } else {
            val tabContent = remember(viewModel, onDial, onScanRequest, onOpenAddress, stateHolder) {
                ClientAppShellTabContent(viewModel, onDial, onScanRequest, onOpenAddress, stateHolder)
            }
            // The same list the feed and guided mode show, so the centre button never opens an
            // empty guided mode.
            val hasExercises = todayExercises(state.currentSource()).isNotEmpty()
            Box(Modifier.fillMaxSize()) {
                RehabHomeShell(
                    currentTab = state.activeTab,
                    // Full-screen overlays cover the dock, so it is left out beneath them.
                    showDock = state.visionExercise == null && !state.sensorLabOpen,
                    hasExercises = hasExercises,
                    onTabChange = viewModel::selectTab,
                    // With nothing to practise, the centre button offers to import a plan instead.
                    onCenterActionClick = { if (hasExercises) viewModel.openGuided() else onScanRequest() },
                ) {
                    AnimatedContent(
                        targetState = state.activeTab,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = { fadeIn(tween(220, easing = emilEaseOut)) togetherWith fadeOut(tween(120)) },
                        label = "mainTab",
                    ) { tab ->
                        tabContent.content(this, tab)
                    }
                }

                // Guided mode and the Q&A sheet decide for themselves whether they are open.
                ChannelFeedOverlays(state, viewModel)
                state.visionExercise?.let { item ->
                    SensorExerciseOverlay(
                        item = item,
                        // Opened from a programme item, so the result is submitted for it.
                        libraryMode = false,
                        onSubmit = viewModel::submitVisionCompletion,
                        onFallbackToTimer = { viewModel.closeVision(fallbackToTimer = true) },
                        onClose = { viewModel.closeVision() },
                    )
                }
                if (state.sensorLabOpen) SensorLabScreen(state, onClose = viewModel::closeSensorLab)
            }
        }
    }
}

/**
 * Asks for the notification permission once the user is signed in, so daily reminders and sync
 * notices can be posted. Only Android 13 and later gate notifications behind a runtime permission.
 */
internal fun notificationPermissionEffect(
    activity: Activity,
    launcher: ActivityResultLauncher<String>,
    state: ClientUiState,
) {
    if (!state.isAuthenticated || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    if (!granted) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

/**
 * Marks a finished countdown with a short vibration and a tone. The signal starts at 0 and grows by
 * one per finish, so a positive value means a countdown has just ended. A device without a vibrator
 * or tone support simply stays quiet.
 */
internal suspend fun timerFinishedEffect(state: ClientUiState, activity: Activity) {
    if (state.timerFinishedSignal <= 0) return
    runCatching {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            activity.getSystemService(Vibrator::class.java)
        }
        vibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    }
    val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull() ?: return
    try {
        runCatching { tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 300) }
        // startTone returns at once; releasing the generator straight away would cut the tone off.
        delay(350)
    } finally {
        runCatching { tone.release() }
    }
}
