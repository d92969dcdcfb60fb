/*
 * Compose screens for a client: an appointments screen built from the current clinic channel's
 * sessions, and a progress and settings screen. Both read a ClientUiState and hand every user
 * action to a callback without changing state themselves, so a switch or time stepper only shows a
 * new value after the host writes it back into the state. Session rows get their text from private
 * extension properties and statusFa, which match the same lowercased status names. The progress
 * screen takes the larger of the gamification streak and the clinic's streak and uses it for the
 * counter and the week strip.
 */
package ir.velmenia.client.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.TextIncrease
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.velmenia.client.data.remote.dto.ClientChannelDto
import ir.velmenia.client.data.remote.dto.ClientChannelSessionItemDto
import ir.velmenia.client.ui.ChannelSource
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.components.emilEaseOut
import ir.velmenia.client.ui.components.tactilePress
import ir.velmenia.client.ui.theme.LiquidGlassCard
import ir.velmenia.client.ui.theme.LocalClientPalette
import ir.velmenia.client.util.TehranUtils
import kotlin.math.max

// Appointments screen: the client's clinic header, then either the list of clinic sessions or an
// empty-state card.
@Composable
fun AppointmentsScreen(state: ClientUiState, onDialClinic: (String) -> Unit, onOpenMap: (String) -> Unit) {
    // The palette comes from a composition local, so every colour here follows whatever palette
    // the theme provides above this screen.
    val palette = LocalClientPalette.current
    // The safe cast yields null for any current source that is not a clinic channel, and such
    // sources get the same empty-state card as a clinic with no sessions.
    val clinic = state.currentSource() as? ChannelSource.Clinic
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("جلسات و نوبت‌های من", style = MaterialTheme.typography.headlineSmall, color = palette.textPrimary)
            // The subtitle is shown only for a clinic source; without one the header is just the
            // title.
            if (clinic != null) Text("${clinic.channel.clientDisplayName} • ${clinic.channel.clinicName}", style = MaterialTheme.typography.bodySmall, color = palette.textSecondary)
        }
        // Two cases share the empty card: no clinic source at all, or a clinic whose session list
        // is empty. The contact card is only reachable in the other branch, so a clinic with a
        // phone but no sessions shows no dial button.
        if (clinic == null || clinic.channel.sessions.isEmpty()) {
            // The 44 dp bottom padding lifts the centred card slightly above the true centre of
            // the remaining space.
            Box(Modifier.fillMaxSize().padding(start = 20.dp, end = 20.dp, bottom = 44.dp), contentAlignment = Alignment.Center) {
                LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
                    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(32.dp), tint = palette.accent)
                        Text("هنوز نوبت درمانی در پرونده شما ثبت نشده است.", style = MaterialTheme.typography.bodyMedium, color = palette.textSecondary)
                    }
                }
            }
        } else {
            // The 44 dp bottom content padding lets the last card scroll clear of the screen's
            // bottom edge instead of stopping flush against it.
            LazyColumn(contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 44.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The contact card appears when at least one of phone or address is non-blank;
                // ClinicContact then hides whichever part is blank. Its fixed key keeps it apart
                // from the session items, which are keyed by id.
                if (clinic.channel.clinicPhone.isNotBlank() || clinic.channel.clinicAddress.isNotBlank()) item(key = "clinic_contact") { ClinicContact(clinic.channel, onDialClinic, onOpenMap) }
                // LazyColumn requires unique keys, so two sessions with the same id would make the
                // list throw; order and content come straight from the channel's session list.
                items(clinic.channel.sessions, key = { it.id }) { row: ClientChannelSessionItemDto ->
                    val subtle = palette.textSecondary
                    LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The leading icon depends only on isUpcoming: a clock for upcoming
                            // sessions and a check mark for every other status.
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { MiniIcon(if (row.isUpcoming) Icons.Rounded.Schedule else Icons.Rounded.CheckCircle, palette.accent); Text(row.title, color = palette.textPrimary, style = MaterialTheme.typography.titleMedium) }
                            // The session carries no duration, so the status label shares the
                            // date's line.
                            Text("${row.dateLabel} • ${statusFa(row.status)}", color = subtle, style = MaterialTheme.typography.bodySmall)
                            // The therapist line is dropped when the name is blank, so a row can
                            // have two or three text lines.
                            if (row.therapistName.isNotBlank()) Text("درمانگر: ${row.therapistName}", color = subtle, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Clinic phone and address with a dial and a map button; either button is left out when its value
 * is blank. The host turns the raw values into the dial and maps intents.
 */
@Composable
private fun ClinicContact(channel: ClientChannelDto, onDialClinic: (String) -> Unit, onOpenMap: (String) -> Unit) {
    // The palette is read here again rather than passed in; it is the same composition local the
    // parent uses.
    val palette = LocalClientPalette.current
    LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The address text is shown above the buttons, and the map button below uses the same
            // raw string.
            if (channel.clinicAddress.isNotBlank()) Text(channel.clinicAddress, color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (channel.clinicPhone.isNotBlank()) {
                    // Each button has weight 1f, so when both are shown they split the row evenly,
                    // and a lone button fills the whole width. The 48 dp minimum height keeps the
                    // touch target at least that tall.
                    OutlinedButton(onClick = { onDialClinic(channel.clinicPhone) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(14.dp)) {
                        Icon(Icons.Rounded.Call, null, Modifier.size(18.dp), tint = palette.accent)
                        Spacer(Modifier.width(6.dp))
                        Text("تماس با کلینیک", color = palette.accent, style = MaterialTheme.typography.labelLarge)
                    }
                }
                if (channel.clinicAddress.isNotBlank()) {
                    // onOpenMap receives the address text itself, not coordinates; turning it into
                    // a map query is up to the caller.
                    OutlinedButton(onClick = { onOpenMap(channel.clinicAddress) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(14.dp)) {
                        Icon(Icons.Rounded.Place, null, Modifier.size(18.dp), tint = palette.accent)
                        Spacer(Modifier.width(6.dp))
                        Text("مسیریابی", color = palette.accent, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

/** Small icon on a soft disc of its own tint, leading a session row's title. */
@Composable
private fun MiniIcon(icon: ImageVector, tint: Color) {
    // A 30 dp circle filled with the tint at 14 % alpha sits behind an 18 dp icon in the full
    // tint, so the disc is always a paler version of the icon colour.
    Box(Modifier.size(30.dp).clip(CircleShape).background(tint.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
    }
}

// The session DTO has no display fields, so the row's labels are derived from what it has.
// Upcoming is every status statusFa does not name as held or cancelled.
private val ClientChannelSessionItemDto.isUpcoming: Boolean
    get() = status.lowercase() !in setOf("completed", "attended", "canceled", "cancelled")

// A zero total means the course length is unknown, so only the session number is shown.
private val ClientChannelSessionItemDto.title: String
    get() = "جلسه ${TehranUtils.toPersianDigits(sessionNumber)}" +
        if (totalSessions > 0) " از ${TehranUtils.toPersianDigits(totalSessions)}" else ""

/**
 * A blank date falls back to the unknown-date placeholder. The time is appended only when present,
 * and both parts go through Persian digit conversion, so a blank date with time 10:30 becomes the
 * placeholder followed by the time marker and 10:30 in Persian digits.
 */
private val ClientChannelSessionItemDto.dateLabel: String
    get() = scheduledDate.ifBlank { "تاریخ نامشخص" }.let { TehranUtils.toPersianDigits(it) } +
        if (scheduledTime.isNotBlank()) " ساعت ${TehranUtils.toPersianDigits(scheduledTime)}" else ""

@Composable
fun ProgressSettingsScreen(
    state: ClientUiState,
    onToggleReminder: (Boolean) -> Unit,
    onChangeReminderTime: (hour: Int, minute: Int) -> Unit,
    onToggleLargeText: (Boolean) -> Unit,
    onToggleDarkTheme: () -> Unit,
    onScanQr: () -> Unit,
    onOpenSensorLab: () -> Unit,
    onLogout: () -> Unit
) {
    // The theme palette is read once and reused by every card below.
    val palette = LocalClientPalette.current
    // The clinic source is optional here; without it only the gamification data feeds the streak.
    val clinic = state.currentSource() as? ChannelSource.Clinic
    // The streak shown is the larger of the locally tracked streak and the clinic's active-day
    // streak, with 0 when there is no clinic. For example, local 3 and clinic 5 give 5.
    val streak = max(state.gamification.currentStreak, clinic?.channel?.activeDaysStreak ?: 0)
    val gam = state.gamification

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("پیشرفت و تنظیمات", color = palette.textPrimary, style = MaterialTheme.typography.headlineSmall)
            // With a non-blank phone input the subtitle shows that number in Persian digits;
            // otherwise it shows the home-practice label.
            Text(
                if (state.phoneInput.isNotBlank()) "حساب متصل: ${TehranUtils.toPersianDigits(state.phoneInput)}" else "نسخه تمرین در خانه",
                color = palette.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // weight(1f) gives the scrolling column the height left under the fixed header. Because
        // padding comes after verticalScroll, it pads the scrolled content, so the 48 dp bottom
        // gap scrolls with the cards.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(start = 14.dp, top = 6.dp, end = 14.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("تداوم تمرین‌های ثبت‌شده", color = palette.textPrimary, style = MaterialTheme.typography.titleMedium)
                        // The counter shows the merged streak, not the raw gamification value.
                        Text("${TehranUtils.toPersianDigits(streak)} روز فعال", color = palette.success, style = MaterialTheme.typography.labelLarge)
                    }
                    // mini calendar
                    val days = listOf("ش","ی","د","س","چ","پ","ج")
                    // The strip has seven boxes, so the lit count is clamped to 0..7. A streak of
                    // 10 lights all seven, and a negative value lights none.
                    val lit = streak.coerceIn(0, 7)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        days.forEachIndexed { idx, d ->
                            val active = idx < lit
                            Box(
                                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                    .background(if (active) palette.success else palette.surfaceSubtle)
                                    .border(1.dp, if (active) palette.success else palette.border, RoundedCornerShape(12.dp))
                                    .padding(vertical = 10.dp),
                                contentAlignment = Alignment.Center
                            ) { Text(d, color = if (active) palette.onAccent else palette.textSecondary, style = MaterialTheme.typography.labelLarge) }
                        }
                    }
                    HorizontalDivider(color = palette.border)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // Level and XP come only from gamification. totalXp is passed through
                        // toInt before digit conversion.
                        Text("سطح ${TehranUtils.toPersianDigits(gam.level)} • ${TehranUtils.toPersianDigits(gam.totalXp.toInt())} XP", color = palette.accent, style = MaterialTheme.typography.labelLarge)
                        // The grace-day count is shown as given, with no clamping.
                        Text("روز استراحت ایمن: ${TehranUtils.toPersianDigits(gam.graceDaysRemaining)}", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.NotificationsActive, null, tint = palette.accent)
                            Column {
                                Text("یادآور آفلاین روزانه", color = palette.textPrimary, style = MaterialTheme.typography.titleMedium)
                                Text("بدون نیاز به اینترنت سر ساعت تمرین هشدار می‌دهد", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // onToggleReminder gets the requested new value, but the switch shows only
                        // state.reminderEnabled, so it stays put until the host updates the state.
                        Switch(checked = state.reminderEnabled, onCheckedChange = onToggleReminder, colors = SwitchDefaults.colors(checkedThumbColor = palette.onAccent, checkedTrackColor = palette.accent))
                    }
                    // The time row expands and fades in over about 200 ms and collapses a little
                    // faster on exit. It uses the same flag as the switch, so turning reminders
                    // off hides the stepper without touching the stored hour and minute.
                    AnimatedVisibility(
                        visible = state.reminderEnabled,
                        enter = expandVertically(tween(200, easing = emilEaseOut)) + fadeIn(tween(180)),
                        exit = shrinkVertically(tween(150, easing = emilEaseOut)) + fadeOut(tween(130))
                    ) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("سطح", color = palette.textPrimary, style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.width(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // hour stepper
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(0.dp)) {
                                    // Decrementing adds 24 before taking the remainder so the hour
                                    // wraps from 0 to 23 instead of going negative. The minute is
                                    // passed back unchanged.
                                    Surface(onClick = { onChangeReminderTime((state.reminderHour - 1 + 24) % 24, state.reminderMinute) }, shape = RoundedCornerShape(8.dp), color = palette.surfaceSubtle) { Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.padding(2.dp).size(28.dp), tint = palette.accent) }
                                    // Each part is zero-padded to two characters before digit
                                    // conversion, so hour 7 and minute 5 show as 07:05 in Persian
                                    // digits.
                                    Text("${TehranUtils.toPersianDigits(state.reminderHour.toString().padStart(2, '0'))}:${TehranUtils.toPersianDigits(state.reminderMinute.toString().padStart(2, '0'))}", color = palette.textPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 6.dp))
                                    // Incrementing wraps from 23 back to 0 through the remainder
                                    // by 24; the stepper only changes the hour.
                                    Surface(onClick = { onChangeReminderTime((state.reminderHour + 1) % 24, state.reminderMinute) }, shape = RoundedCornerShape(8.dp), color = palette.surfaceSubtle) { Icon(Icons.Rounded.KeyboardArrowUp, null, Modifier.padding(2.dp).size(28.dp), tint = palette.accent) }
                                }
                            }
                        }
                    }
                    // The presets follow the same switch, under the stepper; picking one sets the
                    // time the same way the stepper does.
                    AnimatedVisibility(
                        visible = state.reminderEnabled,
                        enter = expandVertically(tween(200, easing = emilEaseOut)) + fadeIn(tween(180)),
                        exit = shrinkVertically(tween(150, easing = emilEaseOut)) + fadeOut(tween(130))
                    ) {
                        // Content is called with the ProgressReminderTimeContent instance as its
                        // receiver, which gets the same palette, state and time callback as the
                        // stepper.
                        with(ProgressReminderTimeContent(palette, state, onChangeReminderTime)) { Content() }
                    }
                }
            }

            LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.TextIncrease, null, tint = palette.accent)
                            Text("بزرگ‌نمایی نوشته‌ها (راحت‌تر برای والدین)", color = palette.textPrimary, style = MaterialTheme.typography.bodyMedium)
                        }
                        // Like the reminder switch, large text only reports the requested value;
                        // the displayed value comes from state.largeTextEnabled.
                        Switch(checked = state.largeTextEnabled, onCheckedChange = onToggleLargeText, colors = SwitchDefaults.colors(checkedThumbColor = palette.onAccent, checkedTrackColor = palette.accent))
                    }
                    HorizontalDivider(color = palette.border)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.DarkMode, null, tint = palette.accent)
                            Text("حالت شب (تیره)", color = palette.textPrimary, style = MaterialTheme.typography.bodyMedium)
                        }
                        // The dark-theme callback takes no argument, so this adapter ignores the
                        // switch's new value and just asks the host to toggle. remember, keyed on
                        // the callback, keeps the same lambda across recompositions until a
                        // different callback is passed in.
                        Switch(checked = state.darkTheme, onCheckedChange = remember(onToggleDarkTheme) { { _: Boolean -> onToggleDarkTheme() } }, colors = SwitchDefaults.colors(checkedThumbColor = palette.onAccent, checkedTrackColor = palette.accent))
                    }
                }
            }

            // The sensor lab button has no state of its own and goes straight to the host
            // callback.
            OutlinedButton(onClick = onOpenSensorLab, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(14.dp)) {
                Icon(Icons.Rounded.Speed, null, Modifier.size(18.dp), tint = palette.accent)
                Spacer(Modifier.width(8.dp))
                Text("آزمایشگاه موتورها و بنچمارک سخت‌افزار", color = palette.accent, style = MaterialTheme.typography.labelLarge)
            }

            // The same interaction source is given to tactilePress and to the Button, which emits
            // its press interactions into it, so the 0.97 scale follows the button's own presses.
            val qrInteraction = remember { MutableInteractionSource() }
            Button(onClick = onScanQr, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).tactilePress(qrInteraction, pressedScale = 0.97f), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.onAccent), interactionSource = qrInteraction) { Text("اسکن کد QR") }

            // Logout is offered only to an authenticated state. Its interaction source is
            // remembered inside this branch, so a new source is created each time the button
            // reappears.
            if (state.isAuthenticated) {
                val logoutInteraction = remember { MutableInteractionSource() }
                // The logout button uses the same shared-source pattern as the QR button, with the
                // danger colour for its icon and label.
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).tactilePress(logoutInteraction, pressedScale = 0.97f), shape = RoundedCornerShape(14.dp), interactionSource = logoutInteraction) {
                    Icon(Icons.AutoMirrored.Rounded.Logout, null, Modifier.size(18.dp), tint = palette.danger)
                    Spacer(Modifier.width(8.dp))
                    Text("خروج از حساب موبایل", color = palette.danger, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

/**
 * Matching is case-insensitive. Completed and attended give the same held label, both cancel
 * spellings give the cancelled label, and any other value, blank included, falls to the upcoming
 * label. For example, Cancelled lowercases to cancelled and shows as cancelled. This lines up with
 * isUpcoming, which treats the same four names as not upcoming.
 */
private fun statusFa(s: String) = when (s.lowercase()) { "completed" -> "برگزار شده"; "canceled", "cancelled" -> "لغو شده"; "attended" -> "برگزار شده"; else -> "نوبت پیش‌رو" }
