// Stand-in for the clinic backend, which can't be had here: its state and rules (phones, codes,
// tokens, channels, programmes, check-ins, questions, vision sessions, XP), in memory, seeded from
// stubs/server/seed.json. StubClinicServer puts it on HTTP.
package ir.velmenia.stub

import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.*

/** A refusal: the HTTP status and the Persian message the server sends as {"detail": ...}. */
internal class ApiError(val status: Int, override val message: String) : Exception(message)

private val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")
private const val OTP_TTL_SEC = 120
private const val XP_PER_LEVEL = 150

private fun today(): LocalDate = LocalDate.now(TEHRAN)
private fun nowIso(): String = OffsetDateTime.now(TEHRAN).truncatedTo(ChronoUnit.SECONDS).toString()

private fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""
private fun JsonObject.need(key: String): String = str(key).trim().ifBlank { throw ApiError(400, "فیلد «$key» لازم است") }

// The app's Json leaves out fields equal to their Kotlin defaults, so an absent flag means the DTO's default.
private fun JsonObject.flag(key: String, default: Boolean? = null): Boolean = when (val v = this[key]) {
    null -> default ?: throw ApiError(400, "فیلد «$key» لازم است")
    else -> (v as? JsonPrimitive)?.booleanOrNull ?: throw ApiError(400, "فیلد «$key» باید true یا false باشد")
}

private fun isoDate(value: String, key: String): String =
    runCatching { LocalDate.parse(value).toString() }.getOrElse { throw ApiError(400, "«$key» باید تاریخ میلادی به شکل YYYY-MM-DD باشد") }

private fun JsonObjectBuilder.copy(from: JsonObject, vararg keys: String) = keys.forEach { k -> from[k]?.let { put(k, it) } }

/** Consecutive done days ending today, or yesterday while today is still open. */
private fun streak(days: Set<LocalDate>): Int {
    var d = today().let { if (it in days) it else it.minusDays(1) }
    var n = 0
    while (d in days) { n++; d = d.minusDays(1) }
    return n
}

/** The repository's optimistic grant, so a session queued offline earns the same on replay. */
internal fun xpFor(completed: Boolean, quality: Int): Int = when {
    !completed -> if (quality >= 40) 5 else 0
    quality < 50 -> 20
    else -> 30 + kotlin.math.round(quality * 0.2).toInt()
}

/**
 * One home programme: a clinic channel's active programme or a standalone plan. Its token (share or
 * public) opens public/plans/{token}; owner is the phone, or "plan:<token>", whose XP it feeds.
 */
internal class Programme(val id: String, val token: String, val owner: String, val info: JsonObject, val items: List<JsonObject>, val expiresAt: String) {
    /** Keyed "date|item": a second check-in of an item on one day replaces the first. */
    val checkins = LinkedHashMap<String, JsonObject>()
    val questions = mutableListOf<JsonObject>()
    /** XP paid per client_session_id, so a replay from the app's offline queue isn't paid twice. */
    val paidSessions = HashMap<String, Int>()
    val noteKey = if (owner.startsWith("plan:")) "client_note" else "parent_note"

    fun item(id: String): JsonObject = items.firstOrNull { it.str("id") == id } ?: throw ApiError(400, "تمرین «$id» در این برنامه نیست")
    fun activeDays(): Set<LocalDate> = checkins.values.filter { it.flag("completed") }.map { LocalDate.parse(it.str("checkin_date")) }.toSet()
    fun checkinsOn(date: String) = JsonArray(checkins.values.filter { it.str("checkin_date") == date })
}

internal class ClinicState(seed: JsonObject) {
    private class Channel(val seed: JsonObject, val programme: Programme)

    private val channels = LinkedHashMap<String, List<Channel>>() // phone -> its clinic channels
    private val byId = HashMap<String, Programme>()
    private val byToken = HashMap<String, Programme>()
    private val xp = HashMap<String, Long>() // owner -> total XP
    private val codes = HashMap<String, Pair<String, Long>>() // phone -> code, valid until (ms)
    private val tokens = HashMap<String, String>() // bearer token -> phone
    private val pushTokens = HashMap<String, String>()
    private val notifications = HashMap<String, MutableList<JsonObject>>()
    private val random = SecureRandom()
    private var seq = 0

    init {
        val library = seed.getValue("items").jsonObject
        val t = today()
        fun programme(o: JsonObject, info: JsonObject, id: String, token: String, owner: String): Programme {
            val items = o.getValue("items").jsonArray.map { ref ->
                val key = ref.jsonPrimitive.content
                JsonObject(mapOf("id" to ref) + library.getValue(key).jsonObject)
            }
            val p = Programme(id, token, owner, info, items, t.plusDays(o.getValue("valid_days").jsonPrimitive.long).toString())
            // Seeded history (the first item done on each listed day back), so streaks start from real check-ins.
            o["active_days"]?.jsonArray?.forEach { back ->
                val d = t.minusDays(back.jsonPrimitive.long).toString()
                p.checkins["$d|${items[0].str("id")}"] = checkin(p, items[0].str("id"), d, true, "medium", p.noteKey, "")
            }
            byId[id] = p
            byToken[token] = p
            return p
        }
        for (entry in seed.getValue("phones").jsonArray.map { it.jsonObject }) {
            val phone = entry.str("phone")
            xp[phone] = entry.getValue("xp").jsonPrimitive.long
            channels[phone] = entry.getValue("channels").jsonArray.map { ch ->
                val c = ch.jsonObject
                val prog = c.getValue("program").jsonObject
                // Channel texts go along, so the public view of a shared programme names clinic and client.
                Channel(c, programme(prog, JsonObject(c + prog), prog.str("id"), prog.str("share_token"), phone))
            }
        }
        for (plan in seed.getValue("plans").jsonArray.map { it.jsonObject }) {
            val token = plan.str("public_token")
            xp["plan:$token"] = plan.getValue("xp").jsonPrimitive.long
            programme(plan, plan, token, token, "plan:$token")
        }
    }

    private fun ok(vararg extra: Pair<String, JsonElement>) = JsonObject(mapOf("status" to JsonPrimitive("ok")) + extra)

    fun requestOtp(body: JsonObject): JsonObject {
        val phone = body.need("phone")
        if (!Regex("09\\d{9}").matches(phone)) throw ApiError(400, "شماره موبایل باید ۱۱ رقم و با ۰۹ شروع شود")
        if (phone !in channels) throw ApiError(404, "این شماره در هیچ کلینیکی ثبت نشده است")
        val code = (10000 + random.nextInt(90000)).toString()
        codes[phone] = code to System.currentTimeMillis() + OTP_TTL_SEC * 1000L
        // No SMS gateway exists here, so the code travels back in the answer.
        return buildJsonObject {
            put("status", "sent"); put("message", "کد تأیید ارسال شد"); put("expires_in", OTP_TTL_SEC)
            put("phone", phone); put("dev_code", code)
        }
    }

    fun verifyOtp(body: JsonObject): JsonObject {
        val phone = body.need("phone")
        val (expected, until) = codes[phone] ?: throw ApiError(400, "ابتدا کد تأیید را درخواست کنید")
        if (System.currentTimeMillis() > until) throw ApiError(400, "کد تأیید منقضی شده است؛ دوباره درخواست کنید")
        if (body.need("code") != expected) throw ApiError(400, "کد تأیید نادرست است")
        codes.remove(phone)
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = phone
        return ok("token" to JsonPrimitive(token), "sync" to sync(phone, null))
    }

    /** Token and phone behind "Authorization: Bearer <token>"; 401 when missing or unknown. */
    fun session(authorization: String?): Pair<String, String> {
        val token = authorization?.substringAfter("Bearer ", "")?.trim().orEmpty()
        return token to (tokens[token] ?: throw ApiError(401, "نشست شما معتبر نیست؛ دوباره وارد شوید"))
    }

    fun logout(token: String): JsonObject = ok().also { tokens.remove(token) }

    fun pushToken(phone: String, body: JsonObject): JsonObject = ok().also { pushTokens[phone] = body.need("token") }

    fun sync(phone: String, since: String?): JsonObject {
        val after = since?.takeIf { it.isNotBlank() }?.let {
            runCatching { OffsetDateTime.parse(it) }.getOrElse { throw ApiError(400, "«since» باید زمان ISO-8601 باشد") }
        }
        val t = today()
        return buildJsonObject {
            put("phone", phone); put("today_date", t.toString()); put("server_time", nowIso())
            put("channels", JsonArray(channels.getValue(phone).map { channelJson(it, t) }))
            // since only trims the notifications: every other block is the whole current state.
            put("notifications", JsonArray(notifications[phone].orEmpty().filter { after == null || OffsetDateTime.parse(it.str("created_at")).isAfter(after) }))
            put("gamification", gamification(phone))
        }
    }

    private fun channelJson(ch: Channel, t: LocalDate): JsonObject {
        val c = ch.seed
        val p = ch.programme
        val sessions = c["sessions"]?.jsonArray.orEmpty().map { s ->
            val o = s.jsonObject
            buildJsonObject {
                put("discipline", c.str("primary_discipline")); put("therapist_name", c.str("therapist_name"))
                o.forEach { (k, v) -> if (k != "day") put(k, v) }
                // Seeded as days from today, so the calendar is current whenever the server runs.
                put("scheduled_date", t.plusDays(o.getValue("day").jsonPrimitive.long).toString())
            }
        }
        val next = sessions.filter { it.str("status") == "scheduled" && it.str("scheduled_date") >= t.toString() }
            .minByOrNull { it.str("scheduled_date") + it.str("scheduled_time") }
        return buildJsonObject {
            c.forEach { (k, v) -> if (k != "sessions" && k != "program") put(k, v) }
            put("sessions", JsonArray(sessions))
            next?.let { put("next_session", it) }
            put("active_program", buildJsonObject {
                put("id", p.id); put("share_token", p.token)
                copy(p.info, "discipline", "frequency_label", "safety_red_flags")
                put("items", JsonArray(p.items)); put("today_checkins", p.checkinsOn(t.toString()))
                put("questions", JsonArray(p.questions)); put("expires_at", p.expiresAt)
            })
            put("active_days_streak", streak(p.activeDays()))
        }
    }

    fun plan(token: String): Programme = byToken[token] ?: throw ApiError(404, "برنامه‌ای با این کد پیدا نشد")

    fun ownProgramme(phone: String, id: String): Programme =
        byId[id]?.takeIf { it.owner == phone } ?: throw ApiError(404, "این برنامه تمرینی برای شما نیست")

    fun publicPlan(p: Programme, date: String?): JsonObject {
        val d = date?.takeIf { it.isNotBlank() }?.let { isoDate(it, "date") } ?: today().toString()
        return buildJsonObject {
            put("public_token", p.token)
            copy(p.info, "discipline", "clinic_name", "clinic_phone", "therapist_name", "client_display_name",
                "frequency_label", "clinical_summary", "safety_red_flags")
            put("items", JsonArray(p.items)); put("today_date", d)
            put("today_checkins", p.checkinsOn(d)); put("expires_at", p.expiresAt)
        }
    }

    private fun gamification(owner: String): JsonObject {
        val days = byId.values.filter { it.owner == owner }.flatMap { it.activeDays() }.toSet()
        val t = today()
        // Two safe rest days per Persian week (from Saturday); each missed day before today spends one.
        val weekStart = t.minusDays(((t.dayOfWeek.value - DayOfWeek.SATURDAY.value + 7) % 7).toLong())
        val missed = generateSequence(weekStart) { it.plusDays(1) }.takeWhile { it < t }.count { it !in days }
        val total = xp.getValue(owner)
        val level = (total / XP_PER_LEVEL + 1).toInt()
        return buildJsonObject {
            put("total_xp", total); put("level", level); put("next_level_xp", level * XP_PER_LEVEL)
            put("current_streak", streak(days)); put("grace_days_remaining", maxOf(0, 2 - missed))
        }
    }

    private fun checkin(p: Programme, itemId: String, date: String, done: Boolean, effort: String, noteKey: String, note: String) =
        buildJsonObject {
            put("id", "ci-${p.id}-$itemId-$date"); put("home_program_id", p.id)
            put("exercise_item_id", itemId); put("item_id", itemId); put("checkin_date", date)
            put("completed", done); put("effort_level", effort); put(noteKey, note)
        }

    /** Clinic check-ins name the item exercise_item_id with a parent_note, plan check-ins item_id with a client_note. */
    fun checkin(p: Programme, body: JsonObject, standalone: Boolean): JsonObject {
        val itemId = body.need(if (standalone) "item_id" else "exercise_item_id").also { p.item(it) }
        val date = isoDate(body.need("checkin_date"), "checkin_date")
        val effort = body.str("effort_level")
        if (effort !in setOf("", "easy", "medium", "hard")) throw ApiError(400, "سطح سختی باید easy، medium یا hard باشد")
        val noteKey = if (standalone) "client_note" else "parent_note"
        val c = checkin(p, itemId, date, body.flag("completed"), effort, noteKey, body.str(noteKey))
        p.checkins["$date|$itemId"] = c
        return ok("checkin" to c)
    }

    fun ask(phone: String, p: Programme, body: JsonObject): JsonObject {
        val item = p.item(body.need("exercise_item_id"))
        val message = body.str("message").trim().ifBlank { throw ApiError(400, "متن پرسش خالی است") }
        val now = nowIso()
        val q = buildJsonObject {
            put("id", "q-${++seq}"); put("home_program_id", p.id); put("exercise_item_id", item.str("id"))
            put("sender_role", "client"); put("sender_name", p.info.str("client_display_name"))
            put("message", message); put("created_at", now)
        }
        p.questions += q
        notifications.getOrPut(phone) { mutableListOf() } += buildJsonObject {
            put("id", "n-${++seq}"); put("kind", "question"); put("title", "پرسش ثبت شد")
            put("body", "پرسش شما درباره «${item.str("home_title")}» برای ${p.info.str("therapist_name")} فرستاده شد."); put("created_at", now)
        }
        return ok("question" to q)
    }

    fun vision(p: Programme, body: JsonObject): JsonObject {
        val sessionId = body.need("client_session_id")
        val itemId = body.need("exercise_item_id").also { p.item(it) }
        val date = isoDate(body.need("checkin_date"), "checkin_date")
        val quality = (body["form_quality_score"] as? JsonPrimitive)?.intOrNull?.takeIf { it in 0..100 }
            ?: throw ApiError(400, "«form_quality_score» باید عددی از ۰ تا ۱۰۰ باشد")
        val completed = body.flag("completed", true)
        val fresh = sessionId !in p.paidSessions
        val awarded = p.paidSessions.getOrPut(sessionId) { xpFor(completed, quality) }
        if (fresh) {
            xp[p.owner] = xp.getValue(p.owner) + awarded
            // A finished camera/sensor set is that exercise done for the day, which also feeds the streak.
            if (completed) {
                val effort = body.str("effort_level").ifBlank { p.checkins["$date|$itemId"]?.str("effort_level").orEmpty() }
                p.checkins["$date|$itemId"] = checkin(p, itemId, date, true, effort, p.noteKey, "")
            }
        }
        return buildJsonObject {
            put("status", if (fresh) "ok" else "duplicate"); put("awarded_xp", awarded); put("gamification", gamification(p.owner))
        }
    }
}
