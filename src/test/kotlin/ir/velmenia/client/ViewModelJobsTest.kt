/*
 * Drives the Hilt-built ClientPortalViewModel through the jobs a patient does, against a freshly
 * seeded StubServerRule server for each test: sign-in, the offline cache, channel selection,
 * check-ins, the timer, vision close, questions, QR plan import, the daily reminder and logout.
 * The shared helpers build a view model from a created MainActivity, pump the main looper until a
 * state predicate holds, and sign in with the seed's phone and the one-time code hint. Tests that
 * need the network switch it off by stopping the server and back on by restarting it on the same
 * port. Clinic-only helpers such as clinicItems need signIn to have run first.
 */
package ir.velmenia.client

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import ir.velmenia.client.data.remote.dto.HomeProgramItemDto
import ir.velmenia.client.testing.StubServerRule
import ir.velmenia.client.ui.ChannelSource
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.ClientUiState
import ir.velmenia.client.ui.OtpStep
import java.io.File
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The path is resolved against the test process's working directory, and the file is read once, on
 * the first use of seedPhone or seedPlanToken.
 */
private val seed by lazy { File("stubs/server/seed.json").readText() }

// A patient's mobile and a standalone plan's token from the stub's seed.
internal val seedPhone by lazy { Regex("\"phone\"\\s*:\\s*\"(09\\d{9})\"").find(seed)!!.groupValues[1] }
/**
 * The first "token" or "public_token" key in the seed wins; the phone pattern above takes the
 * first 11-digit number that starts with 09.
 */
internal val seedPlanToken by lazy { Regex("\"(?:public_)?token\"\\s*:\\s*\"([^\"]+)\"").find(seed)!!.groupValues[1] }

/**
 * The view model as Hilt builds it for a fresh MainActivity. The activity is only created, not
 * shown: with no composition the shell does not consume (clear) the toasts these tests read.
 */
internal fun newViewModel(): ClientPortalViewModel =
    ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).create().get())[ClientPortalViewModel::class.java]
        // setContent posts Compose's snapshot dispatch to the main looper; run it now, as Robolectric
        // drops queued messages after the test and Compose's static dispatcher would stall for later classes.
        .also { shadowOf(Looper.getMainLooper()).idle() }

/** Runs the main looper until [done] holds: network and Room answers arrive from other threads. */
internal fun ClientPortalViewModel.awaitState(done: (ClientUiState) -> Boolean): ClientUiState {
    // A thousand rounds with a 10 ms sleep each give the state roughly ten seconds to match before
    // the test fails.
    repeat(1000) {
        // Idling runs the callbacks that network and Room work posted to the main thread, so
        // uiState can change between checks.
        shadowOf(Looper.getMainLooper()).idle()
        // Because repeat and let are inline, this return leaves awaitState itself with the
        // matching state.
        uiState.value.let { if (done(it)) return it }
        Thread.sleep(10)
    }
    // The message carries the last state seen, to show how far the flow got.
    throw AssertionError("state never matched: ${uiState.value}")
}

/**
 * The steps must run in this order: the code field only counts once the server has moved the flow
 * to the CODE step.
 */
internal fun ClientPortalViewModel.signIn(): ClientUiState {
    updatePhone(seedPhone)
    requestOtp()
    // The server hands back the code as devCodeHint; the !! fails the test if it is missing.
    updateOtpCode(awaitState { it.otpStep == OtpStep.CODE }.devCodeHint!!)
    verifyOtp()
    // Authentication alone is not enough, because the channels arrive after the token does.
    return awaitState { it.isAuthenticated && it.channels.isNotEmpty() }
}

/**
 * This throws if the selected source is a standalone plan or the channel has no active program, so
 * it is meant for signed-in states only.
 */
internal fun ClientUiState.clinicItems(): List<HomeProgramItemDto> =
    (currentSource() as ChannelSource.Clinic).channel.activeProgram!!.items

@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    /**
     * The rule starts a new server with seeded state before each test and points the base URL at
     * it.
     */
    @get:Rule val stub = StubServerRule()

    @Test
    fun signInChecksPhoneAndCodeThenSignsIn() {
        val vm = newViewModel()
        // One number is too short and the other is long enough but starts with 08. Both are
        // refused before any request, so the error is read right away, without awaitState.
        for (bad in listOf("0912345", "08123456789")) {
            vm.updatePhone(bad)
            vm.requestOtp()
            assertEquals("شماره موبایل ۱۱ رقمی (شروع با ۰۹) وارد کنید.", vm.uiState.value.authError)
        }
        vm.updatePhone(seedPhone)
        vm.requestOtp()
        val code = vm.awaitState { it.otpStep == OtpStep.CODE }.devCodeHint!!
        // A two-digit code is also refused locally, and verifyOtp sets the error synchronously.
        vm.updateOtpCode("12")
        vm.verifyOtp()
        assertEquals("کد تأیید ۵ رقمی را کامل وارد کنید.", vm.uiState.value.authError)
        vm.updateOtpCode(code)
        vm.verifyOtp()
        val s = vm.awaitState { it.isAuthenticated }
        assertNull(s.authError)
        assertFalse(vm.store.token.isNullOrBlank())
        // The first clinic channel becomes selected under its "pat:" key.
        assertEquals("pat:${s.channels.first().patientId}", s.selectedChannelKey)
    }

    @Test
    fun offlineStartShowsCacheThenRefreshGoesOnline() {
        // Signing in stores the token and writes the channels to Room, which the next view model
        // reads while the server is down.
        val signedIn = newViewModel().signIn()
        stub.stop()
        // A new screen with the server down: channels come from the Room cache.
        val vm = newViewModel()
        // The cached channels must equal the ones the live sign-in produced.
        assertEquals(signedIn.channels, vm.awaitState { it.isOfflineBanner }.channels)
        stub.restart()
        vm.refreshSync()
        // syncLoading is set synchronously by refreshSync, before any answer comes back.
        assertTrue(vm.uiState.value.syncLoading)
        assertFalse(vm.awaitState { !it.syncLoading }.isOfflineBanner)
    }

    @Test
    fun channelKeysSelectSourceAndOnlyClinicIsStored() {
        val vm = newViewModel()
        val pid = vm.signIn().channels.first().patientId
        vm.importStandaloneQr(seedPlanToken)
        // Importing a plan also selects it under its "qr:" key.
        assertEquals("qr:$seedPlanToken", vm.awaitState { !it.isImportingQr }.selectedChannelKey)
        vm.selectChannel("pat:$pid")
        assertEquals(pid, (vm.uiState.value.currentSource() as ChannelSource.Clinic).channel.patientId)
        vm.selectChannel("qr:$seedPlanToken")
        assertEquals(seedPlanToken, (vm.uiState.value.currentSource() as ChannelSource.Standalone).plan.publicToken)
        // Selecting the standalone plan leaves the stored clinic patient id unchanged.
        assertEquals(pid, vm.store.selectedPatientId)
        // An id no longer listed falls back to the first clinic channel.
        vm.selectChannel("pat:gone")
        assertEquals(pid, (vm.uiState.value.currentSource() as ChannelSource.Clinic).channel.patientId)
    }

    @Test
    fun checkInAndEffortSentThenQueuedWhileServerDown() {
        val vm = newViewModel()
        val signedIn = vm.signIn()
        // Items the seed has not checked in today, so each toggle marks one done.
        val (first, second) = signedIn.clinicItems().filter { signedIn.completedMap[it.id] != true }
        vm.toggleComplete(first)
        // The server accepted the check-in, so nothing is queued.
        assertEquals(0, vm.awaitState { it.toastMessage == "انجام تمرین ثبت شد ✓" }.pendingQueueCount)
        vm.selectEffort(first.id, "hard")
        vm.awaitState { it.toastMessage == "ثبت شد تا درمانگر برای جلسه بعد تعدیل کند" }
        // The server's own check-ins, read back by a refresh, hold both.
        vm.refreshSync()
        val synced = vm.awaitState { !it.syncLoading }
        // Completion and effort for the same item are compared as one pair.
        assertEquals(true to "hard", synced.completedMap[first.id] to synced.effortMap[first.id])

        stub.stop()
        vm.toggleComplete(second)
        // With the server down the check-in is queued, so the count becomes 1.
        assertEquals(1, vm.awaitState { it.toastMessage == "روی گوشی ذخیره شد؛ با اینترنت ارسال می‌شود" }.pendingQueueCount)
        vm.selectEffort(second.id, "easy")
        // Same item and day: the queued check-in is replaced, not added.
        assertEquals(1, vm.awaitState { it.isOfflineBanner }.pendingQueueCount)
    }

    @Test
    fun timerCountsPausesResumesSwitchedItemAndSignalsFinish() {
        val vm = newViewModel()
        val looper = shadowOf(Looper.getMainLooper())
        // The timers run on main-looper delays, so idleFor moves them forward without waiting in
        // real time.
        val a = HomeProgramItemDto(id = "a", durationSec = 3)
        val b = HomeProgramItemDto(id = "b", durationSec = 5)
        vm.toggleTimer(a)
        looper.idleFor(Duration.ofSeconds(1))
        // 3 seconds minus one elapsed second leaves 2.
        assertEquals(2, vm.uiState.value.timerSecondsLeft)
        vm.toggleTimer(a)
        looper.idleFor(Duration.ofSeconds(2))
        // The second toggle on the same item pauses it, so two more seconds change nothing.
        assertEquals(2 to false, vm.uiState.value.let { it.timerSecondsLeft to it.timerRunning })
        vm.toggleTimer(b)
        looper.idleFor(Duration.ofSeconds(1))
        // Switching to b starts it from its own 5 seconds, and one second later it shows 4.
        assertEquals("b" to 4, vm.uiState.value.let { it.activeTimerItemId to it.timerSecondsLeft })
        // Back to a: it resumes from its remembered 2 seconds, not its full 3.
        vm.toggleTimer(a)
        assertEquals(2, vm.uiState.value.timerSecondsLeft)
        looper.idleFor(Duration.ofSeconds(2))
        val s = vm.uiState.value
        // a runs out from 2 to 0, stops, and raises the finish signal once.
        assertEquals(Triple(0, false, 1), Triple(s.timerSecondsLeft, s.timerRunning, s.timerFinishedSignal))
    }

    @Test
    fun visionClosedWithFallbackStartsTheItemsTimer() {
        val vm = newViewModel()
        val item = HomeProgramItemDto(id = "v", durationSec = 30)
        vm.openVision(item)
        vm.closeVision()
        // A plain close must not start a timer.
        assertNull(vm.uiState.value.activeTimerItemId)
        vm.openVision(item)
        vm.closeVision(fallbackToTimer = true)
        val s = vm.uiState.value
        // With the fallback, the vision exercise is cleared and the item's timer starts.
        assertEquals(Triple(null, "v", true), Triple(s.visionExercise, s.activeTimerItemId, s.timerRunning))
    }

    @Test
    fun questionSentBlankIgnoredAndFailureReported() {
        val vm = newViewModel()
        vm.openQA(vm.signIn().clinicItems().first())
        // The seed may already hold questions, so the test counts from the current size.
        val before = vm.uiState.value.localQuestions.size
        vm.sendQuestion("   ")
        // A blank question never starts sending.
        assertFalse(vm.uiState.value.qaSending)
        vm.sendQuestion("درد زانو طبیعی است؟")
        val s = vm.awaitState { !it.qaSending }
        assertEquals("سوال برای درمانگر ارسال شد (پاسخ در ساعات کاری)", s.toastMessage)
        // A sent question is added to the local list, at the end.
        assertEquals(before + 1, s.localQuestions.size)
        assertEquals("درد زانو طبیعی است؟", s.localQuestions.last().message)
        stub.stop()
        vm.sendQuestion("دوباره؟")
        // With the server down, sending fails and reports it through the toast.
        assertEquals("ارسال سوال انجام نشد؛ اتصال اینترنت را بررسی کنید.", vm.awaitState { !it.qaSending }.toastMessage)
    }

    @Test
    fun qrLinkImportedSignedOutAndBadLinkRefused() {
        val vm = newViewModel()
        // A full link with a /p/ path works without signing in; only the token after /p/ is used.
        vm.importStandaloneQr("https://clinic.example/p/$seedPlanToken")
        var s = vm.awaitState { !it.isImportingQr }
        assertTrue(s.hasStandaloneOnly && !s.isAuthenticated)
        assertEquals("qr:$seedPlanToken", s.selectedChannelKey)
        // A link without the /p/ form is refused, and the plan imported before is left in place.
        vm.importStandaloneQr("https://clinic.example/x/nothing")
        s = vm.awaitState { !it.isImportingQr }
        assertEquals("بارگذاری لینک تمرین انجام نشد؛ لینک یا اینترنت را بررسی کنید.", s.toastMessage)
        assertEquals(listOf(seedPlanToken), s.standalonePlans.map { it.publicToken })
    }

    @Test
    fun reminderAlarmAtChosenTimePostsNotificationAndTurnsOff() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Robolectric's shadow records every alarm the app schedules.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val vm = newViewModel()
        vm.setReminder(true, 8, 15)
        // Only the reminder repeats (WorkManager may hold a one-shot alarm of its own).
        val alarm = alarms.scheduledAlarms.single { it.intervalMs > 0 }
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(8 to 15, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)
        // The next trigger lies in the future and no more than one day ahead.
        assertTrue(alarm.triggerAtMs - Calendar.getInstance().timeInMillis in 1..AlarmManager.INTERVAL_DAY)
        assertTrue(vm.store.reminderEnabled)

        // What the alarm would wake: a receiver registered in the manifest, which posts the reminder.
        val intent = shadowOf(alarm.operation!!).savedIntent
        val target: ComponentName = intent.component!!
        // This throws if the receiver is not declared in the manifest.
        app.packageManager.getReceiverInfo(target, 0)
        (Class.forName(target.className).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        // Exactly one notification must have been posted.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("یادآور تمرین روزانه", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        vm.setReminder(false)
        // Turning the reminder off cancels the repeating alarm.
        assertTrue(alarms.scheduledAlarms.none { it.intervalMs > 0 })
        // The chosen time stays in the store after the reminder is turned off.
        assertEquals(8 to 15, vm.store.reminderHour to vm.store.reminderMinute)
    }

    @Test
    fun logoutKeepsImportedPlansAndDisplaySettings() {
        val vm = newViewModel()
        vm.signIn()
        vm.importStandaloneQr(seedPlanToken)
        vm.awaitState { !it.isImportingQr }
        vm.setLargeText(true)
        // Logout should clear only the sign-in: imported plans and the large-text setting stay.
        vm.logout()
        val s = vm.awaitState { !it.isAuthenticated }
        assertEquals(listOf(seedPlanToken), s.standalonePlans.map { it.publicToken })
        assertTrue(s.hasStandaloneOnly && s.largeTextEnabled && s.channels.isEmpty())
        // The token in the session store is cleared as well.
        assertNull(vm.store.token)
    }
}
