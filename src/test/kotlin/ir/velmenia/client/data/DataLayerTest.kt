/*
 * Checks the rules the data layer's jobs depend on, using Robolectric's application context. These
 * are TehranUtils phone normalisation, digit conversion and plan-token extraction, the Room DAO's
 * pending check-in and vision-session queues in an in-memory database, and ClientSessionStore's
 * list of recent plan tokens and its clearAuth.
 */
package ir.velmenia.client.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import ir.velmenia.client.data.local.ClientDatabase
import ir.velmenia.client.data.local.ClientSessionStore
import ir.velmenia.client.data.local.PendingCheckinEntity
import ir.velmenia.client.data.local.PendingVisionSessionEntity
import ir.velmenia.client.util.TehranUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the data layer's jobs stand on: phone and token parsing, the offline queues, recent plans. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    /**
     * The plain Application in the config keeps the app's own Application class out of these
     * tests.
     */
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun phoneNormalisation() {
        // Persian digits and spaces turn into an ASCII mobile number.
        assertEquals("09121234567", TehranUtils.normalizeAsciiPhone("۰۹۱۲ ۱۲۳ ۴۵۶۷"))
        // The +98 country prefix becomes a leading 0.
        assertEquals("09121234567", TehranUtils.normalizeAsciiPhone("+98 912-123-4567"))
        // The 0098 form is handled the same way.
        assertEquals("09121234567", TehranUtils.normalizeAsciiPhone("00989121234567"))
        // Arabic-Indic digits are converted too, and a number starting with 9 gains its leading 0.
        assertEquals("09121234567", TehranUtils.normalizeAsciiPhone("٩١٢١٢٣٤٥٦٧"))
        // A number that is not a mobile only loses its separators.
        assertEquals("0212345", TehranUtils.normalizeAsciiPhone("021-2345"))
        assertEquals("۱۷:۰۵", TehranUtils.toPersianDigits("17:05"))
    }

    @Test
    fun standaloneTokenExtraction() {
        // A bare token is trimmed and accepted as it is.
        assertEquals("plan-Abc123", TehranUtils.extractStandaloneHomeToken(" plan-Abc123 "))
        // The segment after /p/ is taken, without the query string.
        assertEquals("tok_9876", TehranUtils.extractStandaloneHomeToken("https://clinic.example/p/tok_9876?src=qr"))
        // A link with no /p/ segment gives null.
        assertNull(TehranUtils.extractStandaloneHomeToken("https://clinic.example/about"))
        // Text with spaces is not a valid token.
        assertNull(TehranUtils.extractStandaloneHomeToken("not a token"))
        // An empty segment after /p/ gives null.
        assertNull(TehranUtils.extractStandaloneHomeToken("https://clinic.example/p/"))
    }

    @Test
    fun pendingQueuesReplaceByKeyAndKeepOrder() = runBlocking {
        // Main-thread queries are allowed because runBlocking calls the DAO on the test thread.
        val db = Room.inMemoryDatabaseBuilder(context, ClientDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.portalDao()
        // The key also serves as the item id; only key, completion and time differ between rows.
        fun checkin(key: String, done: Boolean, at: Long) =
            PendingCheckinEntity(key, "rehab_os", "p1", key, "2026-12-16", done, "easy", "", at)
        dao.upsertPendingCheckin(checkin("b", true, 20))
        dao.upsertPendingCheckin(checkin("a", true, 10))
        // Reusing key b replaces its row (now false, time 30) instead of adding a third.
        dao.upsertPendingCheckin(checkin("b", false, 30))
        // a, with time 10, comes before the replaced b.
        assertEquals(listOf("a" to true, "b" to false), dao.listPendingCheckins().map { it.key to it.completed })
        dao.deletePendingCheckin("a")
        assertEquals(listOf("b"), dao.listPendingCheckins().map { it.key })

        dao.upsertPendingVisionSession(PendingVisionSessionEntity("s2", "standalone", "t", "{}", 5))
        dao.upsertPendingVisionSession(PendingVisionSessionEntity("s1", "rehab_os", "p", "{}", 1))
        dao.upsertPendingVisionSession(PendingVisionSessionEntity("s2", "standalone", "t", "{\"x\":1}", 7))
        // The second upsert of s2 replaced the first, so two rows remain.
        assertEquals(listOf("s1", "s2"), dao.listPendingVisionSessions().map { it.clientSessionId })
        dao.deletePendingVisionSession("s1")
        // What is left of s2 is the newer payload.
        assertEquals(listOf("{\"x\":1}"), dao.listPendingVisionSessions().map { it.payloadJson })
        db.close()
    }

    @Test
    fun recentPlanTokensFrontNoRepeatsTenAtMost() {
        val store = ClientSessionStore(context)
        (1..12).forEach { store.addStandaloneToken("t$it") }
        store.addStandaloneToken("t5")
        // Adding t5 again moves it to the front without a second copy, and a blank token is
        // ignored, which leaves t5, t12, t11 and so on.
        store.addStandaloneToken("  ")
        val tokens = store.listStandaloneTokens()
        assertEquals(10, tokens.size)
        assertEquals(listOf("t5", "t12", "t11"), tokens.take(3))
        assertEquals(1, tokens.count { it == "t5" })
        store.token = "x"
        store.clearAuth()
        assertNull(store.token)
        // clearAuth removes the token but keeps all ten plan tokens.
        assertEquals(10, store.listStandaloneTokens().size)
    }
}
