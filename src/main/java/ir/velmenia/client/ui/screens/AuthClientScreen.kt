package ir.velmenia.client.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.OtpStep
import ir.velmenia.client.ui.components.emilEaseOut
import ir.velmenia.client.ui.components.tactilePress

// The sign-in card stays light in both themes: the step content draws its headings in fixed dark
// ink, so these colors are fixed too rather than taken from the palette.
internal val AuthInk = Color(0xFF0F172A)
private val AuthMuted = Color(0xFF64748B)
internal val AuthAccent = Color(0xFF3D7A5A)

/**
 * Sign-in by SMS code: the phone step, then the code step, inside one light card. A plan can also
 * be imported by QR from here, since an imported plan works without an account.
 */
@Composable
fun AuthClientScreen(
    state: ClientUiState,
    onPhoneChange: (String) -> Unit,
    onRequestOtp: () -> Unit,
    onOtpChange: (String) -> Unit,
    onVerifyOtp: () -> Unit,
    onBackToPhone: () -> Unit,
    onScanQr: () -> Unit,
) {
    // A white glow behind the dark headings keeps them legible over the card's translucent fill.
    val subtleTextHalo = remember { Shadow(color = Color.White.copy(alpha = 0.85f), offset = Offset.Zero, blurRadius = 8f) }
    // System back on the code step returns to the phone step instead of leaving the app.
    BackHandler(enabled = state.otpStep == OtpStep.CODE, onBack = onBackToPhone)
    val stepContent = AuthClientScreenStepContent(
        state = state,
        onRequestOtp = onRequestOtp,
        onVerifyOtp = onVerifyOtp,
        subtleTextHalo = subtleTextHalo,
        onPhoneChange = onPhoneChange,
        onOtpChange = onOtpChange,
    )

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFF8FAFC), Color(0xFFDCE8DD))))
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The column scrolls only when large text or the keyboard leaves it too little height.
        Column(
            Modifier
                .widthIn(max = 460.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(28.dp),
                color = Color.White.copy(alpha = 0.78f),
                border = BorderStroke(1.dp, Color.White),
                shadowElevation = 8.dp,
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    AnimatedContent(
                        targetState = state.otpStep,
                        transitionSpec = {
                            val enter = fadeIn(tween(220, easing = emilEaseOut)) + slideInHorizontally(tween(260, easing = emilEaseOut)) { it / 8 }
                            enter togetherWith fadeOut(tween(120))
                        },
                        label = "otpStep",
                    ) { step ->
                        stepContent(this, step)
                    }
                    if (state.otpStep == OtpStep.CODE) {
                        TextButton(onClick = onBackToPhone, enabled = !state.authLoading, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                            Text("تغییر شماره موبایل", color = AuthMuted, fontWeight = FontWeight.Bold, fontSize = 12.5.sp)
                        }
                    }
                }
            }
            TextButton(onClick = onScanQr) {
                Icon(Icons.Rounded.QrCodeScanner, null, Modifier.size(18.dp), tint = AuthAccent)
                Spacer(Modifier.width(6.dp))
                Text("برنامه تمرین با کد QR دارید؟ اسکن کنید", color = AuthAccent, fontWeight = FontWeight.Bold, fontSize = 12.5.sp)
            }
        }
    }
}

/** Error line inside the step content's error banner. */
@Composable
internal fun AuthClientScreenErrorText(err: String) {
    Text(
        err,
        color = Color(0xFFBE123C),
        fontSize = 12.5.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp).testTag("authError"),
    )
}

/** Phone field; the keyboard's send key requests the code like the button below it. */
@Composable
internal fun AuthClientScreenPhoneContent(
    state: ClientUiState,
    onRequestOtp: () -> Unit,
    onPhoneChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = state.phoneInput,
        onValueChange = onPhoneChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.authLoading,
        singleLine = true,
        placeholder = { Text("۰۹۱۲ ۳۴۵ ۶۷۸۹", color = AuthMuted) },
        leadingIcon = { Icon(Icons.Rounded.PhoneAndroid, null, tint = AuthMuted) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = { onRequestOtp() }),
        textStyle = LocalTextStyle.current.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
        shape = RoundedCornerShape(16.dp),
        colors = authFieldColors(),
    )
}

/** Code field, centred and spaced out; the keyboard's done key verifies like the button below it. */
@Composable
internal fun AuthClientScreenOtpContent(
    state: ClientUiState,
    onVerifyOtp: () -> Unit,
    onOtpChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = state.otpCodeInput,
        onValueChange = onOtpChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.authLoading,
        singleLine = true,
        placeholder = { Text("– – – – –", color = AuthMuted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onVerifyOtp() }),
        textStyle = LocalTextStyle.current.copy(fontSize = 22.sp, fontWeight = FontWeight.Black, letterSpacing = 8.sp, textAlign = TextAlign.Center),
        shape = RoundedCornerShape(16.dp),
        colors = authFieldColors(),
    )
}

/** Main action of a step; while a request runs it shows a spinner and ignores taps. */
@Composable
internal fun RehabAuthCtaButton(text: String, loading: Boolean, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).tactilePress(interaction, pressedScale = 0.97f),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AuthInk,
            contentColor = Color.White,
            disabledContainerColor = AuthInk.copy(alpha = 0.6f),
            disabledContentColor = Color.White,
        ),
        interactionSource = interaction,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.Black, fontSize = 15.sp)
        }
    }
}

// Fixed light field colors: the app's dark theme would otherwise give light text on the white card.
@Composable
private fun authFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AuthInk,
    unfocusedTextColor = AuthInk,
    disabledTextColor = AuthInk.copy(alpha = 0.6f),
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White.copy(alpha = 0.85f),
    disabledContainerColor = Color.White.copy(alpha = 0.6f),
    cursorColor = AuthAccent,
    focusedBorderColor = AuthAccent,
    unfocusedBorderColor = Color(0x33475569),
)
