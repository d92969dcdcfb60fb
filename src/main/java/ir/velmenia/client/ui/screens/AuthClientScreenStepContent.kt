/*
 * Renders one step of a one-time-code sign-in form, choosing between a phone-number step and a
 * code-entry step from the OtpStep argument. The class is built with the UI state and callbacks,
 * and invoke, called inside an animated-content scope, builds a heading, an optional error banner,
 * the step's input and a button. Typed text leaves through onPhoneChange and onOtpChange, while
 * the button and the input composable get the same request or verify callback, so the caller owns
 * every state change and the step switch.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.OtpStep
import ir.velmenia.client.util.TehranUtils

/**
 * Holds one ClientUiState in a val, so invoke always reads the state given at construction; newer
 * state has to arrive through a new instance.
 */
internal class AuthClientScreenStepContent(
    private val state: ClientUiState,
    private val onRequestOtp: () -> Unit,
    private val onVerifyOtp: () -> Unit,
    private val subtleTextHalo: Shadow,
    private val onPhoneChange: (String) -> Unit,
    private val onOtpChange: (String) -> Unit,
) {
    /**
     * The step comes in as a parameter separate from state, so headings, inputs and buttons follow
     * that argument even while a transition is still running.
     */
    @Composable
    operator fun invoke(anim: AnimatedContentScope, step: OtpStep) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The heading block is centred horizontally, while the outer column spaces the
            // heading, banner, input and button 12dp apart.
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // The title depends on the step, and the halo shadow is added by copying
                // LocalTextStyle.current, which keeps the other inherited style settings.
                Text(
                    if (step == OtpStep.PHONE) "کانال تمرین در خانه" else "کد تأیید پیامکی",
                    color = Color(0xFF020617),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    style =
                        LocalTextStyle.current.copy(
                            shadow = subtleTextHalo,
                        ),
                )
                Spacer(Modifier.height(4.dp))
                // On the code step, the subtitle echoes state.phoneInput after passing it through
                // TehranUtils.toPersianDigits, so it shows whatever the phone field currently
                // holds.
                Text(
                    if (step == OtpStep.PHONE) {
                        "شماره موبایل ثبت‌شده در کلینیک را وارد کنید"
                    } else {
                        "کد ۵ رقمی ارسال‌شده به ${TehranUtils.toPersianDigits(state.phoneInput)}"
                    },
                    color = AuthInk,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style =
                        LocalTextStyle.current.copy(
                            shadow = subtleTextHalo,
                        ),
                )
            }
            // The banner appears only when authError is non-null; a null error leaves no Surface
            // and no reserved space.
            state.authError?.let { err ->
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0x14E11D48),
                    border = BorderStroke(1.dp, Color(0x38E11D48)),
                ) {
                    AuthClientScreenErrorText(err)
                }
            }
            // On the phone step, the input and the button both call onRequestOtp.
            if (step == OtpStep.PHONE) {
                // Phone number input is laid out left-to-right
                androidx.compose.runtime.CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr,
                ) {
                    AuthClientScreenPhoneContent(
                        state = state,
                        onRequestOtp = onRequestOtp,
                        onPhoneChange = onPhoneChange,
                    )
                }
                // The spinner state comes from state.authLoading, the same flag the code-step
                // button uses.
                RehabAuthCtaButton(
                    text = "ورود و دریافت کد تأیید",
                    loading = state.authLoading,
                    onClick = onRequestOtp,
                )
            } else {
                // A development code hint appears only when devCodeHint is non-null, and it sits
                // above the code input.
                state.devCodeHint?.let { hint ->
                    Text(
                        "کد محیط توسعه: " + TehranUtils.toPersianDigits(hint),
                        color = AuthAccent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Code input is laid out left-to-right
                androidx.compose.runtime.CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Ltr,
                ) {
                    AuthClientScreenOtpContent(
                        state = state,
                        onVerifyOtp = onVerifyOtp,
                        onOtpChange = onOtpChange,
                    )
                }
                // This button calls onVerifyOtp, the same callback the code input receives.
                RehabAuthCtaButton(
                    text = "تأیید و ورود به کانال",
                    loading = state.authLoading,
                    onClick = onVerifyOtp,
                )
            }
        }
    }
}
