package ir.velmenia.client.testing

import ir.velmenia.stub.StubClinicServer
import org.junit.rules.ExternalResource

/**
 * Runs the stub clinic server (stand-in for the clinic backend) on a free loopback port around each
 * test, with fresh seeded state, and points the app's base URL setting at it before the app is built.
 */
class StubServerRule : ExternalResource() {
    lateinit var server: StubClinicServer
        private set
    private var port = 0

    override fun before() {
        server = StubClinicServer()
        port = server.start()
        System.setProperty("rehab.api.baseUrl", server.baseUrl)
    }

    override fun after() = server.stop()

    /** Takes the server off the air, so app calls fail as with no network. */
    fun stop() = server.stop()

    /** Back on the same port with the same state, so the app's base URL still reaches it. */
    fun restart() {
        server.start(port)
    }
}
