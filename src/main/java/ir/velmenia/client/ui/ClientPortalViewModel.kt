/*
 * Holds the client portal's screen state as one StateFlow of ClientUiState. It is seeded from
 * ClientSessionStore, then filled from cached data and from server sync. Each public method
 * handles one UI event: it updates _uiState at once and, where server work is needed, launches a
 * coroutine on viewModelScope, either inline (OTP, questions, QR import) or through a helper class
 * that receives this view model. applySyncData and populateMapsForSource work out the selected
 * channel key and the per-item completion and effort maps, and every path that changes the data or
 * the selection reruns populateMapsForSource. One countdown job runs at a time, and
 * pausedRemaining remembers the seconds left on items that were paused.
 */
package ir.velmenia.client.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import ir.velmenia.client.data.local.ClientSessionStore
import ir.velmenia.client.data.remote.dto.ClientExerciseQuestionDto
import ir.velmenia.client.data.remote.dto.ClientSyncResponse
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.data.remote.dto.StandalonePublicPlanDto
import ir.velmenia.client.data.repository.ClientPortalRepository
import ir.velmenia.client.notifications.ClientSyncWorker
import ir.velmenia.client.notifications.DailyReminderScheduler
import ir.velmenia.client.util.TehranUtils
import ir.velmenia.client.vision.VisionDigestJson
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class ClientPortalViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    // internal: the helper classes in this package (ToggleCompleteBlock, ...) run the view
    // model's jobs through its repository, store and state.
    internal val repository: ClientPortalRepository,
    internal val store: ClientSessionStore
) : ViewModel() {

    /**
     * The stored patient id becomes a "pat:" key, or an empty key when none is stored. The dark
     * theme is on only when the stored preference is exactly "dark", so null or any other value
     * starts in light mode.
     */
    internal val _uiState = MutableStateFlow(
        ClientUiState(
            isAuthenticated = repository.hasSession(),
            phoneInput = store.phone.orEmpty(),
            selectedChannelKey = store.selectedPatientId?.let { "pat:$it" }.orEmpty(),
            reminderEnabled = store.reminderEnabled,
            reminderHour = store.reminderHour,
            reminderMinute = store.reminderMinute,
            largeTextEnabled = store.largeTextEnabled,
            darkTheme = store.darkModePref == "dark"
        )
    )
    val uiState: StateFlow<ClientUiState> = _uiState.asStateFlow()

    /**
     * At most one countdown coroutine is held here; startCountdown cancels the previous one before
     * replacing it.
     */
    private var timerJob: Job? = null
    /**
     * Seconds left per item id, saved when an item's countdown is paused or another item's timer
     * is started. Restarting that item's timer resumes from this value, and resetTimer discards
     * it.
     */
    internal val pausedRemaining = mutableMapOf<String, Int>()

    /**
     * Cached gamification and plans are applied before any network call, so the screen shows
     * offline data first; a quiet refresh follows only when a session exists.
     */
    init {
        viewModelScope.launch {
            val cachedStandalone = repository.loadCachedStandalonePlans()
            val cachedSync = repository.loadCachedSync()
            val cachedGamification = repository.loadCachedGamification()
            _uiState.update { it.copy(gamification = cachedGamification) }
            // With nothing cached, applySyncData is skipped and the constructor defaults stay as
            // they are.
            if (cachedSync != null || cachedStandalone.isNotEmpty()) {
                applySyncData(cachedSync, cachedStandalone)
            }
            if (repository.hasSession()) {
                refreshSync(quiet = true)
            }
        }
    }

    fun updatePhone(phone: String) {
        _uiState.update { it.copy(authError = null, phoneInput = phone) }
    }

    fun updateOtpCode(code: String) {
        // Keeps only digits and at most six of them, e.g. "12a34567" becomes "123456".
        _uiState.update { it.copy(authError = null, otpCodeInput = code.filter { c -> c.isDigit() }.take(6)) }
    }

    fun backToPhoneStep() {
        // phoneInput is kept, so the user can edit the number they already typed.
        _uiState.update {
            it.copy(otpStep = OtpStep.PHONE, otpCodeInput = "", authError = null, devCodeHint = null)
        }
    }

    fun requestOtp() {
        val raw = _uiState.value.phoneInput
        val phone = TehranUtils.normalizeAsciiPhone(raw)
        // Validation runs before anything is launched, so a bad number never shows the loading
        // state. Example: " 09121234567" normalizes to 11 characters starting with "09" and
        // passes.
        if (phone.length != 11 || !phone.startsWith("09")) {
            _uiState.update { it.copy(authError = "شماره موبایل ۱۱ رقمی (شروع با ۰۹) وارد کنید.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(authLoading = true, authError = null) }
            repository.requestOtp(phone).fold(
                onSuccess = { res ->
                    _uiState.update {
                        // The normalized phone is written back into phoneInput so verifyOtp later
                        // sends exactly the form the OTP was requested for; a blank server message
                        // is replaced with a default toast.
                        it.copy(
                            authLoading = false,
                            otpStep = OtpStep.CODE,
                            phoneInput = phone,
                            devCodeHint = res.devCode,
                            toastMessage = res.message.ifBlank { "کد تأیید ارسال شد" }
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        it.copy(
                            authLoading = false,
                            authError = TehranUtils.parseApiError(
                                e,
                                "خطا در ارسال کد تأیید؛ اتصال اینترنت را بررسی کنید."
                            )
                        )
                    }
                }
            )
        }
    }

    fun verifyOtp() {
        val state = _uiState.value
        // Codes shorter than four characters are rejected locally without a request.
        if (state.otpCodeInput.length < 4) {
            _uiState.update { it.copy(authError = "کد تأیید ۵ رقمی را کامل وارد کنید.") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(authLoading = true, authError = null) }
            // Uses the snapshot taken before launching, so edits made while loading do not change
            // what is sent.
            repository.verifyOtp(state.phoneInput, state.otpCodeInput).fold(
                onSuccess = { res ->
                    ClientSyncWorker.schedule(appContext)
                    val standalone = repository.loadCachedStandalonePlans()
                    applySyncData(res.sync, standalone)
                    _uiState.update {
                        it.copy(
                            isAuthenticated = true,
                            // applySyncData above still saw the signed-out state.
                            hasStandaloneOnly = false,
                            authLoading = false,
                            otpStep = OtpStep.PHONE,
                            otpCodeInput = "",
                            devCodeHint = null
                        )
                    }
                },
                onFailure = { e ->
                    _uiState.update {
                        it.copy(
                            authLoading = false,
                            authError = TehranUtils.parseApiError(e, "کد واردشده صحیح نیست یا منقضی شده است.")
                        )
                    }
                }
            )
        }
    }

    fun refreshSync(quiet: Boolean = false) {
        // The quiet flag is passed through unchanged to ClientPortalViewModelRefreshSync.
        viewModelScope.launch { ClientPortalViewModelRefreshSync(quiet, this@ClientPortalViewModel)() }
    }

    /**
     * A null sync keeps the current channels. The selection keeps the current "qr:" key if its
     * token is still among the standalone plans, or the current "pat:" key if that patient is
     * still in channels. Otherwise it falls back to the first channel, then the first standalone
     * plan, then an empty key. Example: current "pat:7" with channels for patients 3 and 9 gives
     * "pat:3".
     */
    internal fun applySyncData(sync: ClientSyncResponse?, standalone: List<StandalonePublicPlanDto>) {
        val channels = sync?.channels ?: _uiState.value.channels
        val currentKey = _uiState.value.selectedChannelKey
        val finalKey = when {
            currentKey.startsWith("qr:") && standalone.any { it.publicToken == currentKey.removePrefix("qr:") } -> currentKey
            currentKey.startsWith("pat:") && channels.any { it.patientId == currentKey.removePrefix("pat:") } -> currentKey
            channels.isNotEmpty() -> "pat:${channels.first().patientId}"
            standalone.isNotEmpty() -> "qr:${standalone.first().publicToken}"
            else -> ""
        }
        _uiState.update { old ->
            val today = sync?.todayDate?.takeIf { it.isNotBlank() } ?: TehranUtils.todayTehranIso()
            val gamification = sync?.gamification ?: old.gamification
            // hasStandaloneOnly is true only while signed out with at least one plan. The maps are
            // rebuilt inside the same update so they always match the newly chosen key.
            old.copy(
                hasStandaloneOnly = !old.isAuthenticated && standalone.isNotEmpty(),
                todayDate = today,
                channels = channels,
                standalonePlans = standalone,
                selectedChannelKey = finalKey,
                gamification = gamification
            ).let { populateMapsForSource(it) }
        }
    }

    /**
     * Rebuilds the completion and effort maps from today's check-ins of the current source, keyed
     * by resolvedItemId. A later check-in with the same id overwrites an earlier one, and blank
     * effort levels are left out. Only clinic sources supply questions; a standalone source gives
     * an empty list, and a null source gives empty maps and questions.
     */
    private fun populateMapsForSource(st: ClientUiState): ClientUiState {
        val completed = mutableMapOf<String, Boolean>()
        val effort = mutableMapOf<String, String>()
        var questions = emptyList<ClientExerciseQuestionDto>()
        when (val src = st.currentSource()) {
            is ChannelSource.Clinic -> {
                src.channel.activeProgram?.todayCheckins.orEmpty().forEach { checkin ->
                    val itemId = checkin.resolvedItemId()
                    completed[itemId] = checkin.completed
                    checkin.effortLevel.takeIf { it.isNotBlank() }?.let { effort[itemId] = it }
                }
                questions = src.channel.activeProgram?.questions.orEmpty()
            }
            is ChannelSource.Standalone -> {
                src.plan.todayCheckins.forEach { checkin ->
                    val itemId = checkin.resolvedItemId()
                    completed[itemId] = checkin.completed
                    checkin.effortLevel.takeIf { it.isNotBlank() }?.let { effort[itemId] = it }
                }
            }
            null -> {}
        }
        return st.copy(completedMap = completed, effortMap = effort, localQuestions = questions)
    }

    /**
     * Any running countdown stops first. Only "pat:" keys are saved to the store, so a "qr:"
     * selection is not restored at startup. The key itself is not checked here; an unknown key
     * makes populateMapsForSource produce empty maps.
     */
    fun selectChannel(key: String) {
        stopTimer()
        if (key.startsWith("pat:")) {
            val patientId = key.removePrefix("pat:")
            store.selectedPatientId = patientId
        }
        _uiState.update {
            populateMapsForSource(it.copy(selectedChannelKey = key, guidedIndex = null, qaExercise = null))
        }
    }

    fun selectTab(tab: MainTab) {
        _uiState.update { it.copy(activeTab = tab) }
    }

    /**
     * A missing entry counts as not done. Unchecking also drops the item's effort level, while
     * checking keeps any existing one. The helper receives the snapshot taken before this change
     * together with the new effort map.
     */
    fun toggleComplete(item: HomeProgramItemDto) {
        val st = _uiState.value
        val nextDone = !(st.completedMap[item.id] ?: false)
        val newMap = st.completedMap.toMutableMap()
        newMap[item.id] = nextDone
        val newEffort = st.effortMap.toMutableMap()
        if (!nextDone) newEffort.remove(item.id)
        _uiState.update {
            it.copy(completedMap = newMap, effortMap = newEffort)
        }
        viewModelScope.launch { ToggleCompleteBlock(st, this@ClientPortalViewModel, item, nextDone, newEffort)() }
    }

    fun selectEffort(itemId: String, level: String) {
        // Picking an effort level also marks the item done, both locally and in the snapshot-based
        // helper call.
        val st = _uiState.value
        val newMap = st.effortMap.toMutableMap()
        newMap[itemId] = level
        val completed = st.completedMap.toMutableMap()
        completed[itemId] = true
        _uiState.update { it.copy(effortMap = newMap, completedMap = completed) }
        viewModelScope.launch { ClientPortalViewModelSelectEffort(st, this@ClientPortalViewModel, itemId, level)() }
    }

    /**
     * An item with durationSec of zero or less uses 60 seconds. Example: item A (30 s) is running
     * at 12 s left; tapping item B (durationSec 0) saves A=12 and starts B at 60. Tapping A again
     * resumes it at 12. Tapping the active running item pauses it, and tapping it while stopped
     * resumes it, restarting from full length if it had reached zero.
     */
    fun toggleTimer(item: HomeProgramItemDto) {
        val duration = if (item.durationSec > 0) item.durationSec else 60
        val st = _uiState.value
        if (st.activeTimerItemId != item.id) {
            // The old item's time is saved only if some seconds remain, so a finished timer starts
            // over next time.
            if (st.activeTimerItemId != null && st.timerSecondsLeft > 0) {
                pausedRemaining[st.activeTimerItemId] = st.timerSecondsLeft
            }
            val remain = pausedRemaining[item.id]?.takeIf { it > 0 } ?: duration
            startCountdown(item.id, remain)
            return
        }
        if (st.timerRunning) {
            timerJob?.cancel()
            pausedRemaining[item.id] = st.timerSecondsLeft
            _uiState.update { it.copy(timerRunning = false) }
        } else {
            val remain = st.timerSecondsLeft.takeIf { it > 0 } ?: duration
            startCountdown(item.id, remain)
        }
    }

    fun resetTimer(item: HomeProgramItemDto) {
        // Makes the item the active timer at full length but not running, and discards any paused
        // time for it.
        val duration = if (item.durationSec > 0) item.durationSec else 60
        timerJob?.cancel()
        pausedRemaining.remove(item.id)
        _uiState.update {
            it.copy(
                activeTimerItemId = item.id,
                timerSecondsLeft = duration,
                timerRunning = false
            )
        }
    }

    private fun startCountdown(itemId: String, initialSec: Int) {
        // The previous job is cancelled before the state changes, so an old countdown cannot keep
        // ticking over the new item.
        timerJob?.cancel()
        _uiState.update {
            it.copy(activeTimerItemId = itemId, timerSecondsLeft = initialSec, timerRunning = true)
        }
        timerJob = viewModelScope.launch { ClientPortalViewModelStartCountdown(initialSec, this@ClientPortalViewModel, itemId)() }
    }

    /**
     * activeTimerItemId and timerSecondsLeft are left as they are, so toggleTimer on the same item
     * resumes from where it stopped. Nothing is written to pausedRemaining here.
     */
    private fun stopTimer() {
        timerJob?.cancel()
        _uiState.update {
            it.copy(timerRunning = false)
        }
    }

    fun openGuided(index: Int = 0) {
        // Opening guided mode also switches to the channel tab, with index 0 by default.
        _uiState.update { it.copy(activeTab = MainTab.CHANNEL, guidedIndex = index) }
    }

    fun closeGuided() {
        _uiState.update { it.copy(guidedIndex = null) }
    }

    fun openSensorLab() {
        // Guided mode and the vision exercise are closed so only the sensor lab is shown.
        stopTimer()
        _uiState.update { it.copy(guidedIndex = null, visionExercise = null, sensorLabOpen = true) }
    }

    fun closeSensorLab() {
        _uiState.update { it.copy(sensorLabOpen = false) }
    }

    fun openVision(item: HomeProgramItemDto) {
        stopTimer()
        _uiState.update { it.copy(guidedIndex = null, visionExercise = item) }
    }

    /**
     * With fallbackToTimer, the closed item goes through toggleTimer. Because opening vision only
     * stopped the timer, this resumes that item's countdown if it was already active, or starts
     * its paused or full time otherwise.
     */
    fun closeVision(fallbackToTimer: Boolean = false) {
        val item = _uiState.value.visionExercise
        _uiState.update { it.copy(visionExercise = null) }
        if (fallbackToTimer && item != null) toggleTimer(item)
    }

    /**
     * Does nothing when no vision exercise is open. Completion comes from the digest, and a blank
     * effort level keeps any existing one. The helper receives the snapshot from before these
     * updates.
     */
    fun submitVisionCompletion(digest: VisionDigestJson, effortLevel: String) {
        val st = _uiState.value
        val item = st.visionExercise ?: return
        val completed = st.completedMap.toMutableMap()
        completed[item.id] = digest.completed
        val effort = st.effortMap.toMutableMap()
        if (effortLevel.isNotBlank()) effort[item.id] = effortLevel
        _uiState.update {
            it.copy(
                completedMap = completed,
                effortMap = effort,
                visionExercise = null
            )
        }
        viewModelScope.launch { SubmitVisionCompletionBlock(digest, item, effortLevel, st, this@ClientPortalViewModel)() }
    }

    fun openQA(item: HomeProgramItemDto) {
        _uiState.update { it.copy(qaExercise = item) }
    }

    fun closeQA() {
        _uiState.update { it.copy(qaExercise = null) }
    }

    fun sendQuestion(message: String) {
        val st = _uiState.value
        val item = st.qaExercise ?: return
        // Returns silently when no exercise is open for questions, the source is not a clinic
        // channel, it has no active program, or the message is blank.
        val src = st.currentSource() as? ChannelSource.Clinic ?: return
        val programId = src.channel.activeProgram?.id ?: return
        if (message.trim().isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(qaSending = true) }
            // The question returned by the server is appended to localQuestions. The question
            // panel stays open, and qaSending is reset on both outcomes.
            repository.askQuestion(programId, item.id, message).fold(
                onSuccess = { q ->
                    _uiState.update {
                        it.copy(
                            qaSending = false,
                            toastMessage = "سوال برای درمانگر ارسال شد (پاسخ در ساعات کاری)",
                            localQuestions = it.localQuestions + q
                        )
                    }
                },
                onFailure = {
                    _uiState.update {
                        it.copy(
                            qaSending = false,
                            toastMessage = "ارسال سوال انجام نشد؛ اتصال اینترنت را بررسی کنید."
                        )
                    }
                }
            )
        }
    }

    fun importStandaloneQr(rawQr: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isImportingQr = true, authError = null) }
            // On success, all cached plans are re-read so the list includes the new one, which is
            // selected and shown on the channel tab. A failure only shows a toast.
            repository.fetchAndSaveStandalonePlan(rawQr).fold(
                onSuccess = { plan ->
                    val standalone = repository.loadCachedStandalonePlans()
                    _uiState.update {
                        it.copy(
                            isImportingQr = false,
                            toastMessage = "برنامه «${plan.clientDisplayName}» اضافه شد ✓",
                            hasStandaloneOnly = !it.isAuthenticated,
                            standalonePlans = standalone,
                            selectedChannelKey = "qr:${plan.publicToken}",
                            activeTab = MainTab.CHANNEL
                        ).let { s -> populateMapsForSource(s) }
                    }
                },
                onFailure = {
                    _uiState.update {
                        it.copy(
                            isImportingQr = false,
                            toastMessage = "بارگذاری لینک تمرین انجام نشد؛ لینک یا اینترنت را بررسی کنید."
                        )
                    }
                }
            )
        }
    }

    /**
     * The hour and minute default to the current state. Values are saved to the store before the
     * scheduler runs. The toast pads minutes to two digits, e.g. 8 and 5 give "8:05", before
     * converting to Persian digits.
     */
    fun setReminder(enabled: Boolean, hour: Int = _uiState.value.reminderHour, minute: Int = _uiState.value.reminderMinute) {
        store.reminderEnabled = enabled
        store.reminderHour = hour
        store.reminderMinute = minute
        if (enabled) {
            DailyReminderScheduler.scheduleDaily(appContext, hour, minute)
        } else {
            DailyReminderScheduler.cancel(appContext)
        }
        _uiState.update {
            it.copy(
                reminderEnabled = enabled,
                reminderHour = hour,
                reminderMinute = minute,
                toastMessage = if (enabled) {
                    "یادآور روزانه برای ساعت ${TehranUtils.toPersianDigits("$hour:${minute.toString().padStart(2, '0')}")} تنظیم شد"
                } else {
                    "یادآور روزانه خاموش شد"
                }
            )
        }
    }

    fun setLargeText(enabled: Boolean) {
        store.largeTextEnabled = enabled
        _uiState.update { it.copy(largeTextEnabled = enabled) }
    }

    fun toggleDarkTheme() {
        val next = !_uiState.value.darkTheme
        // Saves an explicit "dark" or "light" value, so later starts never read a missing
        // preference after a toggle.
        store.darkModePref = if (next) "dark" else "light"
        _uiState.update { it.copy(darkTheme = next) }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun logout() {
        stopTimer()
        viewModelScope.launch {
            // After the repository logout, the whole state is replaced by a fresh ClientUiState.
            // Only the standalone plans and the text size and theme settings carry over; every
            // other field returns to its default.
            repository.logout()
            _uiState.update {
                ClientUiState(
                    isAuthenticated = false,
                    hasStandaloneOnly = it.standalonePlans.isNotEmpty(),
                    standalonePlans = it.standalonePlans,
                    largeTextEnabled = store.largeTextEnabled,
                    darkTheme = store.darkModePref == "dark"
                )
            }
        }
    }
}
