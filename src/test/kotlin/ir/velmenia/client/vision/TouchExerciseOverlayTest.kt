package ir.velmenia.client.vision

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import ir.velmenia.client.MainActivity
import ir.velmenia.client.signIn
import ir.velmenia.client.testing.StubServerRule
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.screens.ExerciseOverlayTag
import ir.velmenia.client.ui.screens.ExerciseTouchAreaTag
import ir.velmenia.client.util.TehranUtils.toPersianDigits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Tracing with a finger on the app's touch exercise: each stroke past the target is a rep. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TouchExerciseOverlayTest {
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The feed beneath the overlay has its own effort buttons, so texts are looked up in the overlay.
    private fun inOverlay(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag(ExerciseOverlayTag)))

    @Test
    fun tracedStrokesFinishWithADigestThatTheViewModelRecords() {
        val vm = ViewModelProvider(compose.activity)[ClientPortalViewModel::class.java]
        val channel = vm.signIn().channels.first { ch -> ch.activeProgram?.items.orEmpty().any { it.visionSpec?.modality == "touch" } }
        val item = channel.activeProgram!!.items.first { it.visionSpec?.modality == "touch" }
        val reps = item.visionSpec!!.targetReps
        vm.selectChannel("pat:${channel.patientId}")
        vm.openVision(item)
        compose.waitForIdle()

        inOverlay("شروع تمرین").performClick()
        // Each stroke runs from 5 % to 95 % of the pad's width, past the spec's target, then lifts.
        repeat(reps) {
            compose.onNodeWithTag(ExerciseTouchAreaTag).performTouchInput {
                down(Offset(width * 0.05f, height * 0.5f))
                for (step in 1..9) moveTo(Offset(width * (0.05f + step / 10f), height * 0.5f))
                up()
            }
        }
        inOverlay("${toPersianDigits(reps)} از ${toPersianDigits(reps)} تکرار").assertExists()
        inOverlay("پایان تمرین").performClick()
        inOverlay("متوسط").performClick()
        compose.waitForIdle()

        // The digest reached submitVisionCompletion: completed, with the chosen effort.
        val state = vm.uiState.value
        assertNull(state.visionExercise)
        assertEquals(true, state.completedMap[item.id])
        assertEquals("medium", state.effortMap[item.id])
    }
}
