// Stand-in for the clinic backend behind ClientPortalApi and StandaloneHomeApi, which can't be had
// here: an HTTP server on 127.0.0.1 answering every endpoint of both from ClinicState. Errors come
// back as {"detail": "<Persian message>"} with a 4xx status.
package ir.velmenia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlinx.serialization.json.*

class StubClinicServer(seed: File = File("stubs/server/seed.json")) {
    private val state = ClinicState(Json.parseToJsonElement(seed.readText()).jsonObject)
    private var http: HttpServer? = null
    private var port = 0

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Binds 127.0.0.1 (port 0 picks a free one) and returns the port. The state outlives stop(). */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        http = server
        this.port = server.address.port
        return this.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            // One request at a time touches the state, whatever thread the server uses.
            200 to synchronized(state) { route(ex) }
        } catch (e: ApiError) {
            e.status to JsonObject(mapOf("detail" to JsonPrimitive(e.message)))
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization reports unparsable or non-object bodies this way.
            400 to JsonObject(mapOf("detail" to JsonPrimitive("بدنه درخواست JSON معتبر نیست")))
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path.trim('/')
        val seg = path.split('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        fun expect(method: String) {
            if (ex.requestMethod != method) throw ApiError(405, "این مسیر فقط با $method پاسخ می‌دهد")
        }
        fun body(): JsonObject {
            expect("POST")
            val text = ex.requestBody.readBytes().decodeToString()
            return if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        }
        return when {
            path == "client/auth/request-otp" -> state.requestOtp(body())
            path == "client/auth/verify-otp" -> state.verifyOtp(body())
            seg[0] == "client" -> {
                val (token, phone) = state.session(ex.requestHeaders.getFirst("Authorization"))
                when {
                    path == "client/sync" -> { expect("GET"); state.sync(phone, query["since"]) }
                    path == "client/push-token" -> state.pushToken(phone, body())
                    path == "client/auth/logout" -> { body(); state.logout(token) }
                    seg.size == 4 && seg[1] == "programs" -> {
                        val p = state.ownProgramme(phone, seg[2])
                        when (seg[3]) {
                            "checkins" -> state.checkin(p, body(), standalone = false)
                            "questions" -> state.ask(phone, p, body())
                            "vision-sessions" -> state.vision(p, body())
                            else -> notFound()
                        }
                    }
                    else -> notFound()
                }
            }
            seg[0] == "public" && seg.getOrNull(1) == "plans" && seg.size in 3..4 -> {
                val p = state.plan(seg[2])
                when (seg.getOrNull(3)) {
                    null -> { expect("GET"); state.publicPlan(p, query["date"]) }
                    "checkins" -> state.checkin(p, body(), standalone = true)
                    "vision-sessions" -> state.vision(p, body())
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    private fun notFound(): Nothing = throw ApiError(404, "چنین مسیری در سرور نیست")
}

/** Starts the server on 127.0.0.1: args[0] is the port (default 8787), args[1] an optional seed file. */
fun main(args: Array<String>) {
    val server = StubClinicServer(args.getOrNull(1)?.let(::File) ?: File("stubs/server/seed.json"))
    server.start(args.getOrNull(0)?.toInt() ?: 8787)
    println("Stub clinic server: ${server.baseUrl}")
}
