/*
 * Runs one arcade game as a full-screen overlay: a WebView loads the game's bundled web files, and
 * the device's camera, microphone or motion sensors drive it in real time. The composable first
 * asks for any missing permission, then builds a VisionEngineSession and starts whichever capture
 * the game's modality needs. Every capture callback stores its latest feedback in Compose state
 * and calls pushSensorsToWebView. That function maps the landmarks into view space and posts a
 * JSON frame to the page's RehabBridge.pushFrame. The page reports score, combo, finish and haptic
 * events back through the RehabHost JavaScript interface. Replaying increments replayNonce, which
 * rebuilds the session, the WebView, the camera analyzer and the audio/IMU captures together.
 */
package ir.velmenia.client.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import ir.velmenia.client.ui.components.drawMultiModalMeshOverlay
import ir.velmenia.client.util.TehranUtils
import ir.velmenia.client.vision.AudioDspCapture
import ir.velmenia.client.vision.CameraOverlaySnapshot
import ir.velmenia.client.vision.CameraPoseAnalyzer
import ir.velmenia.client.vision.ImuSensorCapture
import ir.velmenia.client.vision.VisionEngineSession
import ir.velmenia.client.vision.VisionFrameFeedback
import kotlinx.serialization.json.Json
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.hypot

// Serves the bundled arcade game files for the virtual arcade host.
private class RehabWebViewClient(private val context: Context) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url ?: return null
        if (url.host != "arcade.rehab.local") return null
        val path = url.path?.removePrefix("/") ?: return null
        if (path.isBlank()) return null
        return runCatching {
            val stream = context.assets.open("arcade/$path")
            WebResourceResponse(
                guessMimeType(path),
                "UTF-8",
                stream
            )
        }.getOrNull()
    }
}

/**
 * Picks a content type from the file extension, ignoring case, so "img/Logo.PNG" gives
 * "image/png". Any extension not listed falls back to "application/octet-stream".
 */
internal fun guessMimeType(path: String): String {
    return when {
        path.endsWith(".html", ignoreCase = true) -> "text/html"
        path.endsWith(".js", ignoreCase = true) -> "application/javascript"
        path.endsWith(".css", ignoreCase = true) -> "text/css"
        path.endsWith(".json", ignoreCase = true) -> "application/json"
        path.endsWith(".png", ignoreCase = true) -> "image/png"
        path.endsWith(".jpg", ignoreCase = true) || path.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
        path.endsWith(".svg", ignoreCase = true) -> "image/svg+xml"
        path.endsWith(".wav", ignoreCase = true) -> "audio/wav"
        path.endsWith(".mp3", ignoreCase = true) -> "audio/mpeg"
        path.endsWith(".ttf", ignoreCase = true) -> "font/ttf"
        path.endsWith(".woff", ignoreCase = true) -> "font/woff"
        path.endsWith(".eot", ignoreCase = true) -> "application/vnd.ms-fontobject"
        else -> "application/octet-stream"
    }
}

/**
 * Hosts one game session and wires sensors, permissions, HUD and WebView together. State keyed on
 * game.id lasts as long as the game stays the same. State that is also keyed on replayNonce (the
 * session, the WebView ref, the analyzer with its executor and the capture effect) is rebuilt on
 * each replay. sessionId and the score counters survive a replay and are reset by hand in the
 * replay callback.
 */
@Composable
internal fun ArcadeWebGameOverlay(
    game: ArcadeGameSpec,
    todayDate: String,
    onGameScore: (String, Int) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val haptic = LocalHapticFeedback.current
    val accentColor = Color(game.themeColor)
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Lenient decoding of unknown keys, and defaults written out, for the spec JSON and the
    // session.
    val json = remember { Json { ignoreUnknownKeys = true; encodeDefaults = true } }
    // A new random id only when the game changes; replays of the same game reuse it.
    val sessionId = remember(game.id) { UUID.randomUUID().toString() }
    val specJson = remember(game.id) {
        RehabGameCatalog.buildSessionSpecJson(game, json)
    }

    // Only these modalities start the camera pipeline; "audio_dsp" uses the microphone, and "imu"
    // uses the motion sensors in the capture effect below.
    val needsCamera = game.modality in setOf("pose", "pose_hand_alternating", "hand", "face")
    val needsMic = game.modality == "audio_dsp"
    // Starts as true when the game needs no camera, so the prompt below is skipped. Otherwise it
    // holds the current grant status, and the launcher result overwrites it.
    val hasCameraPerm = remember(game.id) {
        mutableStateOf(
            !needsCamera || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val hasMicPerm = remember(game.id) {
        mutableStateOf(
            !needsMic || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        )
    }
    val cameraPermLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) {
        hasCameraPerm.value = it
    }
    val micPermLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) {
        hasMicPerm.value = it
    }

    // true selects the front camera when binding and also sets horizontal mirroring on the
    // analyzer.
    val lensChoice = remember(game.id) { mutableStateOf(true) }
    val feedbackState = remember(game.id) {
        mutableStateOf(
            VisionFrameFeedback(
                repsTarget = 12
            )
        )
    }
    val overlaySnap = remember(game.id) {
        mutableStateOf(
            CameraOverlaySnapshot()
        )
    }
    val sensorErr = remember(game.id) { mutableStateOf<String?>(null) }
    val score = remember(game.id) { mutableIntStateOf(0) }
    val combo = remember(game.id) { mutableIntStateOf(1) }
    val maxCombo = remember(game.id) { mutableIntStateOf(1) }
    val levelBadge = remember(game.id) { mutableStateOf(game.interactionLabelFa) }
    val telemetryBadge = remember(game.id) { mutableStateOf("آماده بازی") }
    val finished = remember(game.id) { mutableStateOf(false) }
    val replayNonce = remember(game.id) { mutableIntStateOf(0) }
    // Placeholder size until onSizeChanged reports the real one; pushSensorsToWebView uses it for
    // the view-space mapping.
    val rootSizePx = remember { mutableStateOf(IntSize(1080, 1920)) }
    // Set by the WebView factory and cleared when the key changes, so frames pushed after a replay
    // go only to the new WebView.
    val webViewRef = remember(game.id, replayNonce.intValue) { mutableStateOf<WebView?>(null) }
    // Not keyed, so the 15 ms throttle timestamp carries across replays.
    val lastJsPushMs = remember { mutableLongStateOf(0L) }

    // A new engine session is built on every game or replay change, and the DisposableEffect below
    // closes the previous one.
    val session = remember(game.id, replayNonce.intValue) {
        VisionEngineSession(
            context,
            specJson,
            sessionId,
            game.id,
            todayDate,
            json
        ).apply { setHudSkin(true) }
    }

    DisposableEffect(game.id, replayNonce.intValue) { SessionDisposer(session) }

    // Returning early means nothing below, including the executor, analyzer and capture effects,
    // is created until the permission is granted. The launcher result then recomposes past this
    // check.
    if (needsCamera && !hasCameraPerm.value) {
        SensorPermissionPrompt(
            Icons.Rounded.Videocam,
            accentColor,
            "اجازه دوربین برای بازی هوشمند",
            "کل پردازش نقاط بدن، دست و ۴۷۸ نقطه چهره کاملاً آفلاین روی گوشی انجام می\u200cشود.",
            "فعال\u200cسازی دوربین و شروع بازی",
            { cameraPermLauncher.launch(Manifest.permission.CAMERA) },
            onClose
        )
        return
    }

    if (needsMic && !hasMicPerm.value) {
        SensorPermissionPrompt(
            Icons.Rounded.Mic,
            accentColor,
            "اجازه میکروفن برای بازی گفتار و تنفس",
            "صدای شما به\u200cصورت زنده و کاملاً آفلاین برای کنترل بازی تحلیل می\u200cشود و ذخیره نمی\u200cگردد.",
            "فعال\u200cسازی میکروفن و شروع",
            { micPermLauncher.launch(Manifest.permission.RECORD_AUDIO) },
            onClose
        )
        return
    }

    // A single thread runs the image analysis in frame order. It is shut down when the game
    // changes, on replay or when the overlay leaves composition.
    val cameraExecutor = remember(game.id, replayNonce.intValue) { Executors.newSingleThreadExecutor() }
    // Built per game and replay, so it feeds the current session and WebView, with the lens choice
    // in effect at that moment; later lens changes reach it only through setMirrorHorizontal.
    val analyzer = remember(game.id, replayNonce.intValue) {
        if (needsCamera) {
            CameraPoseAnalyzer(
                context,
                game.modality,
                lensChoice.value,
                game.modality == "pose_hand_alternating",
                session,
                { fb, snap ->
                    feedbackState.value = fb
                    overlaySnap.value = snap
                    pushSensorsToWebView(
                        webViewRef = webViewRef,
                        game = game,
                        mainHandler = mainHandler,
                        lastJsPushMs = lastJsPushMs,
                        rootSizePx = rootSizePx,
                        fb = fb,
                        snap = snap
                    )
                },
                { sensorErr.value = it }
            )
        } else {
            null
        }
    }
    LaunchedEffect(lensChoice.value) { analyzer?.setMirrorHorizontal(lensChoice.value) }

    // finished is one of the keys, so reaching victory disposes the audio and IMU captures.
    // Resetting it on replay, together with the new replayNonce, starts fresh captures against the
    // new session.
    DisposableEffect(game.id, replayNonce.intValue, hasCameraPerm.value, hasMicPerm.value, finished.value) {
        val audioCap = Ref.ObjectRef<AudioDspCapture?>()
        val imuCap = Ref.ObjectRef<ImuSensorCapture?>()
        if (!finished.value) {
            if (needsMic && hasMicPerm.value) {
                // The audio and IMU callbacks have no camera snapshot of their own, so they resend
                // the last camera overlay snapshot.
                audioCap.element = AudioDspCapture(session, { fb ->
                    feedbackState.value = fb
                    pushSensorsToWebView(webViewRef, game, mainHandler, lastJsPushMs, rootSizePx, fb, overlaySnap.value)
                }, { sensorErr.value = it }).also { it.start() }
            }
            if (game.modality == "imu") {
                imuCap.element = ImuSensorCapture(context, session, { fb ->
                    feedbackState.value = fb
                    pushSensorsToWebView(webViewRef, game, mainHandler, lastJsPushMs, rootSizePx, fb, overlaySnap.value)
                }, { sensorErr.value = it }).also { it.start() }
            }
        }
        // Closing both captures on every key change keeps at most one audio and one IMU capture
        // alive at a time.
        CaptureDisposer(audioCap, imuCap)
    }

    // Each replay's analyzer and executor are released when the next replay's replace them, the
    // game changes or the overlay is removed.
    DisposableEffect(game.id, replayNonce.intValue) { CameraResourceDisposer(analyzer, cameraExecutor) }

    val previewHolder = remember(game.id) { mutableStateOf<PreviewView?>(null) }
    if (needsCamera && hasCameraPerm.value) {
        // Runs again when a PreviewView is created (AR or PIP factory) or the lens is toggled. It
        // returns early until both a preview view and an analyzer exist.
        LaunchedEffect(hasCameraPerm.value, lensChoice.value, previewHolder.value, analyzer) {
            val preview = previewHolder.value ?: return@LaunchedEffect
            val cameraAnalyzer = analyzer ?: return@LaunchedEffect
            val providerFuture = ProcessCameraProvider.getInstance(context)
            providerFuture.addListener({
                val provider = providerFuture.get()
                val previewUse = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                // Asks for about 720x960 analysis frames, taking the closest larger size first and
                // then a smaller one if none is available.
                val res = ResolutionSelector.Builder()
                    .setResolutionStrategy(ResolutionStrategy(Size(720, 960), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                    .build()
                // KEEP_ONLY_LATEST drops stale frames while the analyzer is busy, so pose latency
                // does not build up. The analyzer receives RGBA frames.
                val analysisUse = ImageAnalysis.Builder()
                    .setResolutionSelector(res)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
                    .also { it.setAnalyzer(cameraExecutor, cameraAnalyzer) }
                val selector = if (lensChoice.value) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                // unbindAll first makes a lens switch replace the earlier preview and analysis use
                // cases instead of adding to them. Any bind failure becomes a sensor error message
                // in the HUD.
                runCatching {
                    provider.unbindAll()
                    provider.bindToLifecycle(lifecycleOwner, selector, previewUse, analysisUse)
                }.onFailure { sensorErr.value = "خطا در اتصال دوربین" }
            }, ContextCompat.getMainExecutor(context))
        }
        // Closing the overlay or changing the game frees the camera; the next bind above starts it
        // again.
        DisposableEffect(game.id) {
            onDispose {
                val providerFuture = ProcessCameraProvider.getInstance(context)
                providerFuture.addListener({ runCatching { providerFuture.get().unbindAll() } }, ContextCompat.getMainExecutor(context))
            }
        }
    }

    // While camera landmarks are being tracked, the HUD shows the live point count in Persian
    // digits. Otherwise it shows the last telemetry text from the game.
    val telemetryLive = when {
        needsCamera && overlaySnap.value.activePointCount > 0 ->
            "${TehranUtils.toPersianDigits(overlaySnap.value.activePointCount)} نقطه فعال"
        else -> telemetryBadge.value
    }

    ArcadeHudShell(
        game.titleFa,
        accentColor,
        score.intValue,
        game.durationSec,
        combo.intValue,
        levelBadge.value,
        telemetryLive,
        sensorErr.value,
        needsCamera,
        { lensChoice.value = !lensChoice.value },
        onClose
    ) {
        // The measured size of this box is the view size that pushSensorsToWebView maps landmarks
        // into.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { rootSizePx.value = it },
            contentAlignment = Alignment.TopStart
        ) {
            // In AR mode the camera preview and landmark mesh sit underneath the WebView, which is
            // given a transparent background below.
            if (needsCamera && game.displayMode == GameDisplayMode.AR_OVERLAY) {
                AndroidView(
                    factory = { ctx: Context ->
                        PreviewView(ctx).apply {
                            // COMPATIBLE mode renders through a TextureView, so the preview
                            // composes with the views stacked above it. FILL_CENTER crops the
                            // frame the same way the landmark mapping assumes.
                            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            scaleType = PreviewView.ScaleType.FILL_CENTER
                            previewHolder.value = this
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawMultiModalMeshOverlay(
                        overlaySnap.value,
                        accentColor,
                        Color(0xFFF59E0B),
                        false
                    )
                }
            }

            // Keying on replayNonce discards the old WebView, whose onRelease detaches the bridge,
            // blanks the page and destroys it, and creates a fresh one that reloads the game.
            key(game.id, replayNonce.intValue) {
                AndroidView(
                    factory = { ctx: Context ->
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                            if (game.displayMode == GameDisplayMode.AR_OVERLAY) {
                                setBackgroundColor(0x00000000)
                            } else {
                                setBackgroundColor(android.graphics.Color.parseColor("#060C14"))
                            }
                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                // Lets the game start audio without a tap. LOAD_NO_CACHE plus
                                // serving from assets means every load reads the bundled files.
                                mediaPlaybackRequiresUserGesture = false
                                setSupportZoom(false)
                                builtInZoomControls = false
                                displayZoomControls = false
                                cacheMode = WebSettings.LOAD_NO_CACHE
                                allowFileAccess = false
                            }
                            // The bridge exposes three callbacks to the page: a progress update, a
                            // finish event and a haptic pulse. maxCombo only ever grows, and blank
                            // level or telemetry strings keep the previous badge.
                            addJavascriptInterface(
                                RehabWebHostBridge(
                                    mainHandler,
                                    { s, c, lvl, tel ->
                                        score.intValue = s
                                        combo.intValue = c
                                        if (c > maxCombo.intValue) maxCombo.intValue = c
                                        if (lvl.isNotBlank()) levelBadge.value = lvl
                                        if (tel.isNotBlank()) telemetryBadge.value = tel
                                        onGameScore(game.id, s)
                                    },
                                    { s, mc ->
                                        score.intValue = s
                                        if (mc > maxCombo.intValue) maxCombo.intValue = mc
                                        onGameScore(game.id, s)
                                        // Setting finished shows the victory overlay and disposes
                                        // the audio and IMU captures through the effect keys
                                        // above.
                                        finished.value = true
                                    },
                                    { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }
                                ),
                                "RehabHost"
                            )
                            webViewClient = ArcadeAssetWebViewClient(ctx)
                            webViewRef.value = this
                            // This URL's host matches ArcadeAssetWebViewClient, so the entry page
                            // and its relative assets all come from the app's assets.
                            loadUrl("https://arcade.rehab.local/${game.assetPath}")
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { wv: WebView ->
                        wv.removeJavascriptInterface("RehabHost")
                        wv.loadUrl("about:blank")
                        wv.destroy()
                    }
                )
            }

            // In PIP mode the game fills the screen, and a small bordered camera preview with its
            // mesh sits at the bottom-left above the navigation bar.
            if (needsCamera && game.displayMode == GameDisplayMode.FULLSCREEN_PIP) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .navigationBarsPadding()
                        .padding(start = 14.dp, bottom = 58.dp)
                        .size(116.dp, 156.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0x99060C14))
                        .border(
                            width = 1.5.dp,
                            color = accentColor.copy(alpha = 0.7f),
                            shape = RoundedCornerShape(20.dp)
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    AndroidView(
                        factory = { ctx: Context ->
                            PreviewView(ctx).apply {
                                scaleType = PreviewView.ScaleType.FILL_CENTER
                                previewHolder.value = this
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        drawMultiModalMeshOverlay(
                            overlaySnap.value,
                            accentColor,
                            Color(0xFFF59E0B),
                            false
                        )
                    }
                }
            }

            // Replay clears the score and combo counters, hides this overlay and bumps replayNonce
            // to rebuild the session and WebView.
            if (finished.value) {
                ArcadeVictoryOverlay(
                    game,
                    score.intValue,
                    maxCombo.intValue,
                    accentColor,
                    {
                        score.intValue = 0
                        combo.intValue = 1
                        maxCombo.intValue = 1
                        finished.value = false
                        replayNonce.intValue += 1
                    },
                    onClose
                )
            }
        }
    }
}

// Maps normalized sensor landmarks into view space and pushes one frame to the web game, at most every 15 ms.
private fun pushSensorsToWebView(
    webViewRef: MutableState<WebView?>,
    game: ArcadeGameSpec,
    mainHandler: Handler,
    lastJsPushMs: MutableLongState,
    rootSizePx: MutableState<IntSize>,
    fb: VisionFrameFeedback,
    snap: CameraOverlaySnapshot
) {
    // Returns before touching the throttle when no WebView exists, so the first frame after it
    // appears is not held back.
    if (webViewRef.value == null) return
    val now = SystemClock.uptimeMillis()
    // At most one frame per 15 ms: with the last push at 1000 ms, a call at 1010 is dropped and
    // one at 1015 goes through.
    if (now - lastJsPushMs.longValue < 15L) return
    lastJsPushMs.longValue = now
    val vw = rootSizePx.value.width.toFloat().coerceAtLeast(1f)
    val vh = rootSizePx.value.height.toFloat().coerceAtLeast(1f)
    val fw = snap.frameWidth.toFloat().coerceAtLeast(1f)
    val fh = snap.frameHeight.toFloat().coerceAtLeast(1f)
    // Reproduces FILL_CENTER: the frame is scaled to cover the view and then centred. For a
    // 1080x1920 view and a 720x960 frame, scale = max(1.5, 2.0) = 2.0, so the frame spans
    // 1440x1920 and offX = -180, offY = 0.
    val scale = maxOf(vw / fw, vh / fh)
    val offX = (vw - fw * scale) * 0.5f
    val offY = (vh - fh * scale) * 0.5f

    // Converts a normalized frame x into a normalized view x, clamped to [0, 1]. With the numbers
    // above, 0.5 maps to 540 px and gives 0.5, while 0.1 maps to -36 px and clamps to 0.
    fun mapX(nx: Float): Float {
        val px = nx * fw * scale + offX
        return (px / vw).coerceIn(0f, 1f)
    }
    fun mapY(ny: Float): Float {
        val py = ny * fh * scale + offY
        return (py / vh).coerceIn(0f, 1f)
    }

    val p3 = snap.posePoints3d
    // Each pose landmark takes three floats (x, y, visibility), so 99 values means at least 33
    // landmarks, enough for every index read below.
    val poseJson = if (p3 != null && p3.size >= 99) {
        val lsX = mapX(p3[11 * 3])
        val lsY = mapY(p3[11 * 3 + 1])
        val rsX = mapX(p3[12 * 3])
        val rsY = mapY(p3[12 * 3 + 1])
        val shX = (lsX + rsX) * 0.5f
        val shY = (lsY + rsY) * 0.5f
        // Compares raw, unmapped y values, where a smaller y is higher. A wrist counts as up when
        // its visibility is above 0.35 and it is no more than 0.04 below its shoulder on the same
        // side (11 or 12). Either side is enough.
        val handsUp = (p3[15 * 3 + 2] > 0.35f && p3[15 * 3 + 1] < p3[11 * 3 + 1] + 0.04f) ||
            (p3[16 * 3 + 2] > 0.35f && p3[16 * 3 + 1] < p3[12 * 3 + 1] + 0.04f)
        fun jp(idx: Int) = "{\"x\":${mapX(p3[idx*3]).fmt()},\"y\":${mapY(p3[idx*3+1]).fmt()},\"v\":${p3[idx*3+2].fmt()}}"
        """{"active":true,"pointsCount":${snap.activePointCount},"nose":${jp(0)},"lWrist":${jp(15)},"rWrist":${jp(16)},"lIndex":${jp(19)},"rIndex":${jp(20)},"shoulderX":${shX.fmt()},"shoulderY":${shY.fmt()},"handsUp":$handsUp}"""
    } else {
        """{"active":false,"pointsCount":${snap.activePointCount}}"""
    }

    // Emits one object per detected hand, as x,y pairs. A hand with too few values reports the
    // view centre 0.5 for the missing points.
    val handsJson = buildString {
        append("[")
        val hmList = snap.handsPoints2d
        for (i in hmList.indices) {
            if (i > 0) append(", ")
            val h = hmList[i]
            val tx = if (h.size > 9) mapX(h[8]) else 0.5f
            val ty = if (h.size > 9) mapY(h[9]) else 0.5f
            val ix = if (h.size > 17) mapX(h[16]) else 0.5f
            val iy = if (h.size > 17) mapY(h[17]) else 0.5f
            val pinX = (tx + ix) * 0.5f
            val pinY = (ty + iy) * 0.5f
            // The distance uses the mapped normalized coordinates, so a thumb and index 0.05 apart
            // horizontally and 0.06 vertically give about 0.078, which counts as pinching (below
            // 0.088).
            val dist = hypot(tx - ix, ty - iy)
            val pinched = dist < 0.088f
            append("""{"thumbX":${tx.fmt()},"thumbY":${ty.fmt()},"indexX":${ix.fmt()},"indexY":${iy.fmt()},"pinchX":${pinX.fmt()},"pinchY":${pinY.fmt()},"pinchDist":${dist.fmt()},"isPinching":$pinched}""")
        }
        append("]")
    }

    val fp = snap.facePoints2d
    val bs = snap.faceBlendshapes
    // Face points are x,y pairs; more than 29 values guarantees that indices up to point 14 exist.
    // The mouth centre is the midpoint of points 13 and 14.
    val faceJson = if (fp != null && fp.size > 29) {
        val mouthCenterX = mapX((fp[13 * 2] + fp[14 * 2]) * 0.5f)
        val mouthCenterY = mapY((fp[13 * 2 + 1] + fp[14 * 2 + 1]) * 0.5f)
        val noseTipX = mapX(fp[1 * 2])
        val noseTipY = mapY(fp[1 * 2 + 1])
        // Any blendshape the snapshot lacks reports 0, and smile averages entries 3 and 4.
        val jawOpen = bs?.getOrNull(0) ?: 0f
        val pucker = bs?.getOrNull(1) ?: 0f
        val funnel = bs?.getOrNull(2) ?: 0f
        val smile = ((bs?.getOrNull(3) ?: 0f) + (bs?.getOrNull(4) ?: 0f)) * 0.5f
        val cheekPuff = bs?.getOrNull(5) ?: 0f
        val brow = bs?.getOrNull(6) ?: 0f
        val eyeBlink = bs?.getOrNull(7) ?: 0f
        """{"active":true,"pointsCount":${snap.activePointCount},"mouthX":${mouthCenterX.fmt()},"mouthY":${mouthCenterY.fmt()},"noseX":${noseTipX.fmt()},"noseY":${noseTipY.fmt()},"jawOpen":${jawOpen.fmt()},"pucker":${pucker.fmt()},"funnel":${funnel.fmt()},"smile":${smile.fmt()},"cheekPuff":${cheekPuff.fmt()},"browUp":${brow.fmt()},"blink":${eyeBlink.fmt()}}"""
    } else {
        """{"active":false,"pointsCount":0}"""
    }

    // Audio and IMU sections are built from the latest feedback on every push, whatever the
    // modality. "voiced" is true when primaryValue exceeds 60.
    val audioJson = """{"voiced":${fb.primaryValue > 60f},"pitchHz":${fb.primaryValue.fmt()},"progress":${fb.targetProgress01.fmt()},"quality":${fb.qualityScoreRunning},"warning":${fb.activeWarningIdx >= 0},"reps":${fb.repsCompleted}}"""
    val imuJson = """{"cx":${fb.playCursorX.fmt()},"cy":${fb.playCursorY.fmt()},"progress":${fb.targetProgress01.fmt()},"holdProgress":${fb.holdProgress01.fmt()},"reps":${fb.repsCompleted},"quality":${fb.qualityScoreRunning},"warning":${fb.activeWarningIdx >= 0}}"""
    // One payload always carries every section, with inactive ones flagged, so the page can read
    // any field without checking the modality first.
    val payload = """{"ts":$now,"modality":"${game.modality}","ar":${game.displayMode == GameDisplayMode.AR_OVERLAY},"pose":$poseJson,"hands":$handsJson,"face":$faceJson,"audio":$audioJson,"imu":$imuJson}"""

    // WebView calls must run on the main thread, while the capture callbacks can arrive from
    // worker threads such as the camera executor. The script checks for window.RehabBridge, so
    // frames sent before the page defines it are ignored.
    mainHandler.post {
        webViewRef.value?.evaluateJavascript("window.RehabBridge&&window.RehabBridge.pushFrame($payload);", null)
    }
}

/**
 * Locale.US keeps the decimal point and ASCII digits whatever the device locale, so the numbers
 * stay valid JSON; 0.5f becomes "0.5000".
 */
private fun Float.fmt() = String.format(Locale.US, "%.4f", this)
