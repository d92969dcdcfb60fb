/*
 * Hosts the client portal's Compose UI in a right-to-left layout, driven by a view model whose
 * state is collected with lifecycle awareness. QR payloads reach the view model's
 * importStandaloneQr by two paths: the camera scanner's result, and incoming intents whose data
 * contains "/p/". Those intents are checked both at creation and when later intents arrive. Dial
 * and map actions are built as remembered lambdas and handed to the shell together with the scan
 * launcher.
 */
package ir.velmenia.client

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.activity.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import dagger.hilt.android.AndroidEntryPoint
import ir.velmenia.client.ui.ClientPortalViewModel

/** رابط Compose — مبتنی بر [ClientAppShell]. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val viewModel: ClientPortalViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate so it can take over the starting
        // window.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Handles a link that launched the activity; links that arrive later come through
        // onNewIntent.
        handleDeepLink(intent)

        setContent {
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            // The permission result is ignored because the callback is empty.
            val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

            // Keyed on authentication, so the effect restarts only when isAuthenticated changes,
            // not on every state update.
            LaunchedEffect(state.isAuthenticated) {
                notificationPermissionEffect(this@MainActivity, notifLauncher, state)
            }
            // Restarts each time timerFinishedSignal takes a new value.
            LaunchedEffect(state.timerFinishedSignal) {
                timerFinishedEffect(state, this@MainActivity)
            }

            val qrLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
                val contents = result.contents
                // A cancelled or empty scan gives null or blank contents, which are dropped.
                if (!contents.isNullOrBlank()) viewModel.importStandaloneQr(contents)
            }
            // Remembered per launcher, so the shell gets the same lambda across recompositions.
            val launchQr = remember(qrLauncher) {
                {
                    val opts = ScanOptions().apply {
                        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        setPrompt("دوربین را جلوی QR کد تمرین بگیرید")
                        setBeepEnabled(false)
                        setOrientationLocked(true)
                    }
                    qrLauncher.launch(opts)
                }
            }

            val ctx = this@MainActivity
            CompositionLocalProvider(
                LocalLayoutDirection provides LayoutDirection.Rtl,
            ) {
                val onDial: (String) -> Unit = remember(ctx) {
                    { phone: String ->
                        runCatching {
                            ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
                        }
                    }
                }
                val onAddress: (String) -> Unit = remember(ctx) {
                    { address: String ->
                        runCatching {
                            // Encoding keeps spaces and symbols from breaking the geo query; "Main
                            // St 5" becomes "Main%20St%205".
                            val q = Uri.encode(address)
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$q")))
                        }
                    }
                }

                ClientAppShell(
                    viewModel = viewModel,
                    onScanRequest = launchQr,
                    onDial = onDial,
                    onOpenAddress = onAddress,
                )
            }
        }
    }

    /**
     * Links sent to an already running instance arrive here and pass through the same filter as
     * the launching intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    private fun handleDeepLink(intent: Intent?) {
        // A null intent, or one without data, ends here with no effect.
        val data = intent?.dataString ?: return
        // The whole data string is passed on, and any link containing "/p/" anywhere qualifies.
        if (data.contains("/p/")) viewModel.importStandaloneQr(data)
    }
}
