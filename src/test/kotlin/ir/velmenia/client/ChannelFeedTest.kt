/*
 * Runs the patient's channel feed inside the real MainActivity against the stub clinic server,
 * plus a plan link opened with no account. Each test signs in through the view model with the dev
 * code the server returns, not through the sign-in screen. It then drives the feed's cards through
 * Compose semantics nodes. `waitFor` keeps the main looper draining until the app's network
 * answers have landed. Server-side effects are checked with `checkin`, which reads today's
 * check-ins through the programme's public view. The stub server's rule runs before the activity's
 * rule, so the app is built against a live server.
 */
package ir.velmenia.client

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ir.velmenia.client.testing.StubServerRule
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.MainTab
import ir.velmenia.client.util.TehranUtils.toPersianDigits
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// Seed (stubs/server/seed.json): 09901234567 has one clinic channel, programme share token
// sh6c3f8a1e with "hamstring" (90 s) then "ice"; 09121234567 has two channels, the first with a
// next session; hp7k2m9q4x is a plan anyone may open.
private const val ONE_CHANNEL = "09901234567"
private const val TWO_CHANNELS = "09121234567"
private const val SHARE_TOKEN = "sh6c3f8a1e"

/** Lets the app's network answers land on the main looper until [done] holds. */
private fun ComposeTestRule.waitFor(done: () -> Boolean) {
    // Ten seconds overall; past that, `check` throws IllegalStateException("timed out") and the
    // test fails instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep gives the app's network threads time to move; `waitForIdle` then runs the
        // callbacks they posted to the main looper and recomposes.
        Thread.sleep(20)
        waitForIdle()
    }
    // One more idle pass once the condition holds, so the composition reflecting the new state is
    // finished before the caller asserts on nodes.
    waitForIdle()
}

/** The item's check-in for today as the server holds it, read through the programme's public view. */
private fun StubServerRule.checkin(token: String, itemId: String): JsonObject? =
    Json.parseToJsonElement(URL("${server.baseUrl}public/plans/$token").readText()).jsonObject
        .getValue("today_checkins").jsonArray.map { it.jsonObject }
        .firstOrNull { it["item_id"]?.jsonPrimitive?.content == itemId }

/**
 * A "completed" of true or "true" reads as done; any other value reads as not done, and a missing
 * key makes `getValue` throw NoSuchElementException.
 */
private val JsonObject.done get() = getValue("completed").jsonPrimitive.content == "true"

/** The channel feed on the real activity against the stub clinic server; a tall screen keeps every card composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class ChannelFeedTest {
    /**
     * Order 0 puts the server up before order 1 builds the activity, so the activity's first
     * requests already find it.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read anew on each use; within one activity the provider hands back the same ViewModel, so
     * every call sees the same state.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ClientPortalViewModel::class.java]

    /**
     * Skips the phone and code screens: `requestOtp` makes the server send back a dev code hint,
     * and that hint is entered as the code.
     */
    private fun signIn(phone: String) {
        vm.updatePhone(phone)
        vm.requestOtp()
        compose.waitFor { vm.uiState.value.devCodeHint != null }
        vm.updateOtpCode(vm.uiState.value.devCodeHint!!)
        vm.verifyOtp()
        // Being authenticated is not enough; the feed has cards to click only once the channels
        // list has arrived.
        compose.waitFor { vm.uiState.value.isAuthenticated && vm.uiState.value.channels.isNotEmpty() }
    }

    /**
     * Only the latest toast is compared. If the toast before already had this text, the wait
     * returns at once.
     */
    private fun toastBecomes(text: String) = compose.waitFor { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun feedShowsNoteNextSessionExercisesAndSwitchesChannel() {
        signIn(TWO_CHANNELS)
        compose.onNodeWithText("دکتر نوید کاظمی").assertExists()
        compose.onNodeWithText("تورم یا گرمی ناگهانی زانو", substring = true).assertExists()
        compose.onNodeWithText("جلسه شماره ${toPersianDigits(4)} (فیزیوتراپی)").assertExists()
        listOf("باز کردن زانو در حالت نشسته", "ایستادن روی یک پا", "کشش پشت ران", "کمپرس سرد زانو")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // pose and imu items offer their exercise by the spec's label.
        compose.onNodeWithText("دوربین هوشمند").assertExists()
        compose.onNodeWithText("سنسور حرکتی هوشمند").assertExists()

        // Tapping the second channel's chip swaps the whole feed, so the next nodes come from the
        // other channel's therapist and programme.
        compose.onNodeWithText("کلینیک توانبخشی ولمنیا • کاردرمانی").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("مریم احمدی").assertExists()
        compose.onNodeWithText("فشردن خمیر درمانی").assertExists()
        compose.onNodeWithText("مشاهده تقویم جلسات").performClick()
        compose.waitForIdle()
        // The sessions calendar link changes the active tab in the view model rather than opening
        // a new screen.
        assertEquals(MainTab.APPOINTMENTS, vm.uiState.value.activeTab)
    }

    @Test
    fun doneAndEffortReachTheServerWithTheirMessages() {
        signIn(ONE_CHANNEL)
        // Index 0 is the first card, which is "hamstring" in this seed.
        compose.onAllNodesWithText("انجام شد")[0].performClick()
        toastBecomes("انجام تمرین ثبت شد ✓")
        assertTrue(stub.checkin(SHARE_TOKEN, "hamstring")!!.done)

        // Index 1 is the second card, "ice". Choosing an effort level also marks the item done on
        // the server, as the asserts below check.
        compose.onAllNodesWithText("سخت")[1].performClick()
        toastBecomes("ثبت شد تا درمانگر برای جلسه بعد تعدیل کند")
        val ice = stub.checkin(SHARE_TOKEN, "ice")!!
        assertTrue(ice.done)
        assertEquals("hard", ice.getValue("effort_level").jsonPrimitive.content)
        // With both items complete, the feed shows its whole-day completion message.
        compose.onNodeWithText("آفرین! برنامه امروز کامل شد").assertExists()
    }

    @Test
    fun checkinWhileServerIsDownIsQueuedThenSentOnRefresh() {
        signIn(ONE_CHANNEL)
        // With the server down, the check-in cannot be sent. It is kept on the phone and counted
        // in a queue line, with the count in Persian digits.
        stub.stop()
        compose.onAllNodesWithText("انجام شد")[0].performClick()
        toastBecomes("روی گوشی ذخیره شد؛ با اینترنت ارسال می\u200cشود")
        val queued = "${toPersianDigits(1)} ثبت در صف ارسال"
        compose.onNodeWithText(queued).assertExists()

        stub.restart()
        // Refresh replays the queue. The wait needs both conditions, because the count can reach
        // zero before the sync's loading flag clears.
        compose.onNodeWithContentDescription("به\u200cروزرسانی").performClick()
        compose.waitFor { vm.uiState.value.pendingQueueCount == 0 && !vm.uiState.value.syncLoading }
        compose.onNodeWithText(queued).assertDoesNotExist()
        assertTrue(stub.checkin(SHARE_TOKEN, "hamstring")!!.done)
    }

    @Test
    fun timerStartsPausesAndResetsOnACard() {
        signIn(ONE_CHANNEL)
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Formats seconds as m:ss with the seconds padded, then turns the digits Persian. 90 gives
        // "1:30", 65 gives "1:05".
        fun clock(sec: Int) = toPersianDigits("${sec / 60}:${(sec % 60).toString().padStart(2, '0')}")
        compose.onAllNodesWithContentDescription("شروع زمان\u200cسنج")[0].performClick()
        // `idleFor` moves the main looper's clock ahead by three seconds without real waiting, so
        // the timer's ticks run. From the 90 s card, the value left drops below 90.
        mainLooper.idleFor(Duration.ofSeconds(3))
        compose.waitForIdle()
        val left = vm.uiState.value.timerSecondsLeft
        assertTrue(vm.uiState.value.timerRunning && left < 90)
        compose.onNodeWithText(clock(left)).assertExists()

        compose.onNodeWithContentDescription("توقف زمان\u200cسنج").performClick()
        // Read straight after pausing. Three more looper seconds must leave the display at this
        // value.
        val paused = vm.uiState.value.timerSecondsLeft
        mainLooper.idleFor(Duration.ofSeconds(3))
        compose.waitForIdle()
        assertFalse(vm.uiState.value.timerRunning)
        compose.onNodeWithText(clock(paused)).assertExists()

        // Reset puts the first card back to its full 90 s and leaves the timer stopped.
        compose.onAllNodesWithContentDescription("بازنشانی زمان\u200cسنج")[0].performClick()
        compose.waitForIdle()
        compose.onNodeWithText(clock(90)).assertExists()
        assertEquals(90, vm.uiState.value.timerSecondsLeft)
        assertFalse(vm.uiState.value.timerRunning)
    }

    @Test
    fun guidedModeStepsThroughWithTheCardActions() {
        signIn(ONE_CHANNEL)
        compose.onNodeWithContentDescription("شروع گام\u200cبه\u200cگام").performClick()
        // The seeded programme has two items, so guided mode counts one of two, then two of two.
        compose.onNodeWithText("گام ${toPersianDigits(1)} از ${toPersianDigits(2)}").assertExists()
        compose.onNodeWithText("بعدی").performClick()
        compose.onNodeWithText("گام ${toPersianDigits(2)} از ${toPersianDigits(2)}").assertExists()
        // The guide is drawn above the feed, so its card's button is the last one.
        compose.onAllNodesWithText("انجام شد").onLast().performClick()
        toastBecomes("انجام تمرین ثبت شد ✓")
        // `completedMap` is keyed by item id; "ice" is the second step's item.
        assertEquals(true, vm.uiState.value.completedMap["ice"])
        compose.onNodeWithText("قبلی").performClick()
        compose.onNodeWithText("گام ${toPersianDigits(1)} از ${toPersianDigits(2)}").assertExists()
        compose.onNodeWithText("بعدی").performClick()
        compose.onNodeWithText("پایان").performClick()
        compose.waitForIdle()
        // Finishing clears `guidedIndex` to null, which is how the view model leaves guided mode.
        assertEquals(null, vm.uiState.value.guidedIndex)
    }

    @Test
    fun questionIsSentAndAppearsInTheThread() {
        signIn(ONE_CHANNEL)
        // Opens the first card's question thread. Before any question it shows an empty-thread
        // note.
        compose.onAllNodesWithText("سوال")[0].performClick()
        compose.onNodeWithText("هنوز پرسشی درباره این تمرین نفرستاده\u200cاید.").assertExists()
        // The thread's input is the only text field on screen.
        compose.onNode(hasSetTextAction()).performTextInput("با درد خفیف ادامه بدهم؟")
        compose.onNodeWithText("ارسال برای درمانگر").performClick()
        toastBecomes("سوال برای درمانگر ارسال شد (پاسخ در ساعات کاری)")
        compose.onNodeWithText("با درد خفیف ادامه بدهم؟").assertExists()
        // The question button's label carries the thread's count, one after this send.
        compose.onNodeWithText("سوال (${toPersianDigits(1)})").assertExists()
    }
}

/** A /p/ link opening MainActivity with no account: no sign-in, the plan's feed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class PlanDeepLinkTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    /**
     * An empty rule, because the activity is started by ActivityScenario with a custom intent
     * rather than by the rule.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun planLinkImportsThePlanSignedOut() {
        // A VIEW intent whose path is the plan token. It is pinned to MainActivity so no resolver
        // is involved.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://velmenia.ir/p/hp7k2m9q4x"))
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            lateinit var vm: ClientPortalViewModel
            // `onActivity` runs on the main thread; it only captures the activity's ViewModel for
            // the polling below.
            scenario.onActivity { vm = ViewModelProvider(it)[ClientPortalViewModel::class.java] }
            // The plan arrives as a standalone plan, fetched by token without any account.
            compose.waitFor { vm.uiState.value.standalonePlans.isNotEmpty() }
            compose.onNodeWithText("نگار موسوی").assertExists()
            compose.onNodeWithText("فشردن خمیر درمانی").assertExists()
            assertFalse(vm.uiState.value.isAuthenticated)
        }
    }
}
