/*
 * Calls the Hilt-built repository directly against the stub server and checks its two refusal
 * paths. A wrong OTP comes back as an HTTP 400, and `parseApiError` turns it into the server's
 * Persian message. A session token the server does not know makes `syncFromServer` fail with 401,
 * which also parses to a message other than the fallback.
 */
package ir.velmenia.client

import ir.velmenia.client.testing.StubServerRule
import ir.velmenia.client.util.TehranUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The repository as Hilt builds it, against the stub clinic server. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun serverRefusesWrongCodeAndUnknownToken() = runBlocking {
        val repo = newViewModel().repository
        assertTrue(repo.requestOtp(seedPhone).isSuccess)
        // The code request must succeed first; only then does a wrong code reach verification.
        val wrong = repo.verifyOtp(seedPhone, "00000").exceptionOrNull()!!
        assertEquals(400, (wrong as HttpException).code())
        assertEquals("کد تأیید نادرست است", TehranUtils.parseApiError(wrong, "fallback"))

        val vm = newViewModel()
        // A fresh view model with a token the server never issued.
        vm.store.token = "not-a-token"
        val refused = vm.repository.syncFromServer().exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
        assertTrue(TehranUtils.parseApiError(refused, "fallback") != "fallback")
    }
}
