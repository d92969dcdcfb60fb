/*
 * Holds every piece of the client screen's state as one data class: sign-in, sync, channel lists,
 * exercise timer, dialogs and reminder and display settings. Two derived lookups sit on top of it:
 * currentSource turns selectedChannelKey into a clinic channel or standalone plan, and
 * activeDiscipline reads the discipline from that result.
 */
package ir.velmenia.client.ui

import ir.velmenia.client.data.remote.dto.ClientChannelDto
import ir.velmenia.client.data.remote.dto.ClientExerciseQuestionDto
import ir.velmenia.client.data.remote.dto.GamificationSummaryDto
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.data.remote.dto.StandalonePublicPlanDto
import ir.velmenia.client.util.TehranUtils

/**
 * Defaults describe a signed-out first launch; todayDate is computed only when an instance is
 * built without it, since copy() carries the existing value forward.
 */
data class ClientUiState(
    val isAuthenticated: Boolean = false,
    val hasStandaloneOnly: Boolean = false,
    val otpStep: OtpStep = OtpStep.PHONE,
    val phoneInput: String = "",
    val otpCodeInput: String = "",
    val authLoading: Boolean = false,
    val authError: String? = null,
    val devCodeHint: String? = null,
    val activeTab: MainTab = MainTab.CHANNEL,
    val syncLoading: Boolean = false,
    val isOfflineBanner: Boolean = false,
    val pendingQueueCount: Int = 0,
    val todayDate: String = TehranUtils.todayTehranIso(),
    val channels: List<ClientChannelDto> = emptyList(),
    val standalonePlans: List<StandalonePublicPlanDto> = emptyList(),
    val selectedChannelKey: String = "",

    val completedMap: Map<String, Boolean> = emptyMap(),
    val effortMap: Map<String, String> = emptyMap(),
    val localQuestions: List<ClientExerciseQuestionDto> = emptyList(),

    val activeTimerItemId: String? = null,
    val timerSecondsLeft: Int = 0,
    val timerRunning: Boolean = false,
    val timerFinishedSignal: Int = 0,
    val guidedIndex: Int? = null,

    val visionExercise: HomeProgramItemDto? = null,
    val sensorLabOpen: Boolean = false,
    val gamification: GamificationSummaryDto = GamificationSummaryDto(),
    val qaExercise: HomeProgramItemDto? = null,
    val qaSending: Boolean = false,
    // Set while a scanned or linked plan is being fetched.
    val isImportingQr: Boolean = false,
    val toastMessage: String? = null,

    val reminderEnabled: Boolean = false,
    val reminderHour: Int = 17,
    val reminderMinute: Int = 30,
    val largeTextEnabled: Boolean = false,
    val darkTheme: Boolean = false,
) {
    // Keys look like "qr:<publicToken>" or "pat:<patientId>"; for example "qr:abc" with no plan
    // whose token is "abc" skips both prefix branches and falls back below.
    fun currentSource(): ChannelSource? {
        if (selectedChannelKey.startsWith("qr:")) {
            val tok = selectedChannelKey.removePrefix("qr:")
            standalonePlans.firstOrNull { it.publicToken == tok }?.let { return ChannelSource.Standalone(it) }
        }
        if (selectedChannelKey.startsWith("pat:")) {
            val pid = selectedChannelKey.removePrefix("pat:")
            channels.firstOrNull { it.patientId == pid }?.let { return ChannelSource.Clinic(it) }
        }
        // Fallback order puts the first clinic channel ahead of the first standalone plan, so an
        // empty or stale key still yields a source.
        channels.firstOrNull()?.let { return ChannelSource.Clinic(it) }
        standalonePlans.firstOrNull()?.let { return ChannelSource.Standalone(it) }
        // Reached only when both channels and standalonePlans are empty.
        return null
    }

    // For a clinic channel, the active program's discipline wins and the channel's primary
    // discipline is used only when there is no active program or it has no discipline.
    fun activeDiscipline(): String = when (val src = currentSource()) {
        is ChannelSource.Clinic -> src.channel.activeProgram?.discipline ?: src.channel.primaryDiscipline
        is ChannelSource.Standalone -> src.plan.discipline
        null -> "OT"
    }
}
