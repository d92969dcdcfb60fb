package ir.velmenia.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.velmenia.client.data.remote.dto.ClientChannelSessionItemDto
import ir.velmenia.client.ui.ChannelSource
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.theme.LiquidGlassCard
import ir.velmenia.client.ui.theme.LocalClientPalette

// Appointments screen: the client's clinic header, then either the list of clinic sessions or an
// empty-state card.
@Composable
fun AppointmentsScreen(state: ClientUiState, onDialClinic: (String) -> Unit, onOpenMap: (String) -> Unit) {
    val palette = LocalClientPalette.current
    // The safe cast gives null for any source other than a clinic, so the header subtitle and
    // session list are skipped for it.
    val clinic = state.currentSource() as? ChannelSource.Clinic
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
            Text("جلسات و نوبت‌های من", style = MaterialTheme.typography.headlineSmall, color = palette.textPrimary)
            if (clinic != null) Text("${clinic.channel.clientDisplayName} • ${clinic.channel.clinicName}", style = MaterialTheme.typography.bodySmall, color = palette.textSecondary)
        }
        // The empty-state card covers two cases: the current source is not a clinic, or the clinic
        // has zero sessions.
        if (clinic == null || clinic.channel.sessions.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(start = 20.dp, end = 20.dp, bottom = 44.dp), contentAlignment = Alignment.Center) {
                LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
                    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Rounded.CalendarMonth, null, Modifier.size(32.dp), tint = palette.accent)
                        Text("هنوز نوبت درمانی در پرونده شما ثبت نشده است.", style = MaterialTheme.typography.bodyMedium, color = palette.textSecondary)
                    }
                }
            }
        } else {
            LazyColumn(contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 44.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The contact row is added only when at least a phone or an address is present.
                // With both blank, the list starts directly with sessions.
                if (clinic.channel.clinicPhone.isNotBlank() || clinic.channel.clinicAddress.isNotBlank()) item(key = "clinic_contact") { ClinicContact(clinic.channel, onDialClinic, onOpenMap) }
                // Session ids are the LazyColumn keys, so they must be unique within the list;
                // Compose throws on a duplicate key. Stable keys also keep each card's state tied
                // to its session when the list changes.
                items(clinic.channel.sessions, key = { it.id }) { row: ClientChannelSessionItemDto ->
                    val accent = palette.accent
                    val subtle = palette.textSecondary
                    LiquidGlassCard(Modifier.fillMaxWidth(), cornerRadius = 26.dp) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Upcoming sessions get the schedule icon; all others get the check
                            // icon.
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { MiniIcon(if (row.isUpcoming) Icons.Rounded.Schedule else Icons.Rounded.CheckCircle, accent); Text(row.title, color = palette.textPrimary, style = MaterialTheme.typography.titleMedium) }
                            // A blank duration label falls back to a fixed default text instead of
                            // leaving a dangling separator.
                            Text("${row.dateLabel} • ${row.durationLabel.ifBlank { "۶۰ دقیقه" }}", color = subtle, style = MaterialTheme.typography.bodySmall)
                            if (row.note.isNotBlank()) Text("خلاصه جلسه: ${row.note}", color = subtle, style = MaterialTheme.typography.bodySmall)
                            // The exercise names are joined into a single line with a bullet
                            // separator.
                            if (row.assignedExercises.isNotEmpty()) Text("تمرین‌های ثبت شده: ${row.assignedExercises.joinToString(" • ")}", color = accent, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
