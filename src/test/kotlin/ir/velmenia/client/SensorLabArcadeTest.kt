/*
 * Opens the sensor lab as a signed-in patient through the progress tab, then checks the lab's
 * three parts. The benchmark button fills a report with one ops/s line per engine. A sandbox tile
 * opens its exercise overlay. An arcade game loads in a WebView, takes score callbacks through the
 * `RehabHost` JavaScript bridge, and can be replayed and closed. The WebView checks call its
 * client and bridge directly through Robolectric shadows, with a hand-made request standing in for
 * the page's loads.
 */
package ir.velmenia.client

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import ir.velmenia.client.ui.ClientPortalViewModel
import ir.velmenia.client.ui.screens.ArcadeGameCategory
import ir.velmenia.client.ui.screens.RehabGameCatalog
import ir.velmenia.client.ui.screens.RehabWebHostBridge
import ir.velmenia.client.util.TehranUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import ir.velmenia.client.testing.StubServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The sensor lab as the progress tab opens it: benchmark, sandbox tiles and the arcade. */
@RunWith(RobolectricTestRunner::class)
// Wide enough for all four category chips at once.
@Config(qualifiers = "w640dp-h2000dp")
class SensorLabArcadeTest {
    /**
     * The server must be up before the activity's rule starts it.
     */
    @get:Rule(order = 0) val stub = StubServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val benchLabel = "اجرای بنچمارک کامل هر ۶ موتور"

    @Before
    fun openLab() {
        val vm = ViewModelProvider(compose.activity)[ClientPortalViewModel::class.java]
        // The shell shows the lab only past sign-in; the progress tab opens it.
        vm.signIn()
        compose.onNodeWithText("پیشرفت").performClick()
        compose.onNodeWithText("آزمایشگاه موتورها و بنچمارک سخت‌افزار").performScrollTo().performClick()
    }

    private fun webView(): WebView {
        // Depth-first search of the view tree, returning the first WebView found. When there is
        // none, the caller's `!!` throws.
        fun find(v: View): WebView? =
            v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        compose.waitForIdle()
        return find(compose.activity.window.decorView)!!
    }

    /**
     * A minimal main-frame GET with no headers, enough for the client's `shouldInterceptRequest`
     * to decide what to serve.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun benchmarkButtonFillsTheReport() {
        compose.onNodeWithText(benchLabel).performScrollTo().performClick()
        // Six "ops/s" lines mean every engine of the six has reported.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("ops/s", substring = true).fetchSemanticsNodes().size == 6 }
        compose.onNodeWithText("معماری:", substring = true).assertExists()
        // Back returns from the report; the benchmark button no longer being found shows the lab
        // was left.
        compose.onNodeWithContentDescription("بازگشت").performClick()
        compose.onNodeWithText(benchLabel).assertDoesNotExist()
    }

    @Test
    fun sandboxTileOpensItsExercise() {
        compose.onNodeWithText("لمس و ردیابی").performScrollTo().performClick()
        compose.onNodeWithText(benchLabel).assertDoesNotExist()
        // The overlay's own title, and its note that a lab attempt is not recorded.
        compose.onNodeWithText("لمس و ردیابی").assertExists()
        compose.onNodeWithText("نتیجه ثبت نمی", substring = true).assertExists()
    }

    @Test
    fun arcadeGameRunsThroughTheBridgeToVictoryAndReplay() {
        compose.onNodeWithText(ArcadeGameCategory.BALANCE_TOUCH.labelFa).performScrollTo().performClick()
        // The chip filters the list. A game outside the chosen category is no longer composed.
        compose.onNodeWithText("جنگنده کهکشانی").assertDoesNotExist()
        val game = RehabGameCatalog.allGames.first { it.id == "touch_star_calligraphy" }
        compose.onNodeWithText(game.titleFa).performScrollTo().performClick()

        // Games are loaded from a local host name, which the client maps onto the app's assets.
        val entry = "https://arcade.rehab.local/${game.assetPath}"
        val web = webView()
        assertEquals(entry, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, request(entry))!!
        // The game's entry URL is served from the shared `play.html` asset, byte for byte.
        assertArrayEquals(compose.activity.assets.open("arcade/games/play.html").readBytes(), page.data.readBytes())
        // Any other host is refused with a 403 response rather than fetched.
        assertEquals(403, client.shouldInterceptRequest(web, request("https://example.com/app.js"))!!.statusCode)

        // The page calls these on the JavaScript thread; the bridge hands them to the main thread.
        val host = shadowOf(web).getJavascriptInterface("RehabHost") as RehabWebHostBridge
        // A score of 120 must appear in Persian digits. Through the shadow, this call arrives on
        // the test thread.
        host.reportScore(120, 3, null, null)
        compose.onNodeWithText(TehranUtils.toPersianDigits(120)).assertExists()
        host.completeGame(360, 4)
        // Completing the game brings up the replay button.
        compose.onNodeWithText("بازی دوباره").performClick()

        compose.onNodeWithText("بازی دوباره").assertDoesNotExist()
        // Replay resets the score to 0 and builds a new WebView on the same entry URL.
        compose.onNodeWithText(TehranUtils.toPersianDigits(0)).assertExists()
        val fresh = webView()
        assertNotSame(web, fresh)
        assertEquals(entry, shadowOf(fresh).lastLoadedUrl)

        compose.onNodeWithContentDescription("بستن بازی").performClick()
        // Closing the game keeps the best score from the completed run, 360, not the 120 reported
        // earlier.
        compose.onNodeWithText("بهترین امتیاز: ${TehranUtils.toPersianDigits(360)}").assertExists()
    }
}
