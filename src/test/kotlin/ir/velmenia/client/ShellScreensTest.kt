package ir.velmenia.client

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import ir.velmenia.client.testing.StubServerRule
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.MainTab
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in, sessions and progress tabs of the real activity, against the stub clinic server. */
@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {
    // The server must be up (and the base URL set) before the activity builds its Retrofit.
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // A patient's mobile from the stub's seed; "clinic_phone" keys do not match the quoted "phone".
    private val seedPhone = Regex("\"phone\"\\s*:\\s*\"(09\\d{9})\"")
        .find(File("stubs/server/seed.json").readText())!!.groupValues[1]

    private val state get() = ViewModelProvider(compose.activity)[ClientPortalViewModel::class.java].uiState.value

    private fun waitForText(text: String, substring: Boolean = false) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    /** Phone step to code step; returns the dev code as the hint shows it, in ASCII digits. */
    private fun requestCode(): String {
        compose.onNode(hasSetTextAction()).performTextInput(seedPhone)
        compose.onNodeWithText("ورود و دریافت کد تأیید").performClick()
        waitForText("کد محیط توسعه", substring = true)
        val hint = compose.onNode(hasText("کد محیط توسعه", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("") { it.text }
        return hint.filter { it.isDigit() }.map { Character.getNumericValue(it) }.joinToString("")
    }

    private fun signIn() {
        val code = requestCode()
        compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("تأیید و ورود به کانال").performClick()
        waitForText("پیشرفت")
    }

    @Test
    fun devCodeSignsInToChannelTab() {
        signIn()
        compose.onNodeWithText("ورود و دریافت کد تأیید").assertDoesNotExist()
        assertTrue(state.isAuthenticated)
        assertEquals(MainTab.CHANNEL, state.activeTab)
        // Signed in, the app asks for the notification permission its reminders need.
        compose.waitForIdle()
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList(),
        )
    }

    @Test
    fun wrongCodeShowsErrorOnCodeStep() {
        val code = requestCode()
        compose.onNode(hasSetTextAction()).performTextInput(if (code.all { it == '9' }) "1".repeat(code.length) else "9".repeat(code.length))
        compose.onNodeWithText("تأیید و ورود به کانال").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("authError").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("تأیید و ورود به کانال").assertExists()
        assertFalse(state.isAuthenticated)
    }

    @Test
    fun sessionsTabListsSessionsAndOpensDialAndMap() {
        signIn()
        compose.onNodeWithText("جلسات").performClick()
        waitForText("جلسات و نوبت‌های من")
        assertTrue(compose.onAllNodes(hasText("جلسه ", substring = true)).fetchSemanticsNodes().isNotEmpty())
        // Each row's date line ends with the label of the session's status.
        assertTrue(compose.onAllNodes(hasText("• برگزار شده", substring = true)).fetchSemanticsNodes().isNotEmpty())

        compose.onNodeWithText("تماس با کلینیک").performClick()
        compose.onNodeWithText("مسیریابی").performClick()
        // Other launches (such as the permission request) may sit in the same queue.
        val started = generateSequence { shadowOf(compose.activity).nextStartedActivity }.toList()
        assertEquals("tel", started.single { it.action == Intent.ACTION_DIAL }.data?.scheme)
        assertTrue(started.single { it.action == Intent.ACTION_VIEW }.dataString!!.startsWith("geo:0,0?q="))
    }

    @Test
    fun progressTabSettingsThenLogoutReturnsToSignIn() {
        signIn()
        compose.onNodeWithText("پیشرفت").performClick()
        waitForText("پیشرفت و تنظیمات")
        // Tree order: reminder, large text, dark theme.
        val switches = compose.onAllNodes(isToggleable())

        switches[0].performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("۲۰:۰۰").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(state.reminderEnabled)
        assertEquals(20 to 0, state.reminderHour to state.reminderMinute)
        // The stepper and the selected preset both show the new time.
        assertEquals(2, compose.onAllNodesWithText("۲۰:۰۰").fetchSemanticsNodes().size)
        assertTrue(shadowOf(compose.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())

        switches[1].performScrollTo().performClick()
        switches[2].performScrollTo().performClick()
        compose.waitForIdle()
        switches[1].assertIsOn()
        switches[2].assertIsOn()
        assertTrue(state.largeTextEnabled && state.darkTheme)

        compose.onNodeWithText("خروج از حساب موبایل").performScrollTo().performClick()
        waitForText("ورود و دریافت کد تأیید")
        assertFalse(state.isAuthenticated)
        // Display settings outlive the session.
        assertTrue(state.largeTextEnabled && state.darkTheme)
    }
}
