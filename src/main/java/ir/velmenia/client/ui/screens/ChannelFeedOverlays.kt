package ir.velmenia.client.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.ui.ChannelSource
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.theme.LocalClientPalette
import ir.velmenia.client.util.TehranUtils

/**
 * The channel feed's overlays, hosted above the shell: guided mode while guidedIndex is set and
 * the Q&A sheet while qaExercise is set. A question asked from guided mode opens above it.
 */
@Composable
internal fun ChannelFeedOverlays(state: ClientUiState, viewModel: ClientPortalViewModel) {
    state.guidedIndex?.let { GuidedExerciseMode(state, it, viewModel) }
    state.qaExercise?.let { ExerciseQuestionSheet(state, it, viewModel) }
}

/** One exercise at a time, with the feed card's own actions and previous / next. */
@Composable
private fun GuidedExerciseMode(state: ClientUiState, index: Int, viewModel: ClientPortalViewModel) {
    val palette = LocalClientPalette.current
    val exercises = todayExercises(state.currentSource())
    // A sync or a channel change can leave the index past the end, or the list empty.
    if (exercises.isEmpty()) return
    val i = index.coerceIn(0, exercises.lastIndex)
    val item = exercises[i]
    val isLast = i == exercises.lastIndex
    BackHandler(onBack = viewModel::closeGuided)
    // A Surface, unlike a plain background, keeps taps from reaching the feed beneath.
    Surface(Modifier.fillMaxSize(), color = palette.background) {
        Column(
            Modifier.statusBarsPadding().navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "گام ${TehranUtils.toPersianDigits(i + 1)} از ${TehranUtils.toPersianDigits(exercises.size)}",
                    Modifier.weight(1f),
                    color = palette.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                IconButton(onClick = viewModel::closeGuided) {
                    Icon(Icons.Rounded.Close, "بستن حالت گام\u200cبه\u200cگام", tint = palette.textSecondary)
                }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                ExerciseCard(
                    item, state, state.currentSource() is ChannelSource.Clinic,
                    onToggleComplete = viewModel::toggleComplete,
                    onSelectEffort = viewModel::selectEffort,
                    onToggleTimer = viewModel::toggleTimer,
                    onResetTimer = viewModel::resetTimer,
                    onOpenQA = viewModel::openQA,
                    onOpenVision = viewModel::openVision,
                    startExpanded = true,
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = { viewModel.openGuided(i - 1) }, enabled = i > 0, modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) {
                    Text("قبلی")
                }
                Button(
                    // The last step's button ends the guide instead of stepping past the list.
                    onClick = { if (isLast) viewModel.closeGuided() else viewModel.openGuided(i + 1) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.onAccent),
                ) { Text(if (isLast) "پایان" else "بعدی") }
            }
        }
    }
}

/** Bottom sheet with the item's earlier questions and answers and a field for a new one. */
@Composable
private fun ExerciseQuestionSheet(state: ClientUiState, item: HomeProgramItemDto, viewModel: ClientPortalViewModel) {
    val palette = LocalClientPalette.current
    val thread = state.localQuestions.filter { it.exerciseItemId == item.id }
    var text by remember(item.id) { mutableStateOf("") }
    // Cleared when the thread grows, i.e. only on a successful send, so a failed one keeps the text.
    LaunchedEffect(thread.size) { text = "" }
    BackHandler(onBack = viewModel::closeQA)
    Box(Modifier.fillMaxSize()) {
        // The scrim is a sibling behind the sheet, so taps on the sheet never reach it.
        Box(
            Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = viewModel::closeQA),
        )
        Surface(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
            color = palette.surface,
        ) {
            Column(Modifier.navigationBarsPadding().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("پرسش درباره «${item.resolvedTitle()}»", Modifier.weight(1f), color = palette.textPrimary, style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = viewModel::closeQA) { Icon(Icons.Rounded.Close, "بستن", tint = palette.textSecondary) }
                }
                if (thread.isEmpty()) {
                    Text("هنوز پرسشی درباره این تمرین نفرستاده\u200cاید.", color = palette.textSecondary, style = MaterialTheme.typography.bodySmall)
                } else {
                    Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        thread.forEach { q ->
                            val mine = q.senderRole == "client"
                            Column(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                                    .background(if (mine) palette.surfaceSubtle else palette.accentSoft).padding(10.dp),
                            ) {
                                Text(
                                    if (mine) "شما" else q.senderName.ifBlank { "درمانگر" },
                                    color = if (mine) palette.textSecondary else palette.accent,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                Text(q.message, color = palette.textPrimary, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("سوال خود را درباره این تمرین بنویسید") },
                    minLines = 2,
                    enabled = !state.qaSending,
                )
                Button(
                    onClick = { viewModel.sendQuestion(text) },
                    enabled = !state.qaSending,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.onAccent),
                ) { Text(if (state.qaSending) "در حال ارسال…" else "ارسال برای درمانگر") }
            }
        }
    }
}
