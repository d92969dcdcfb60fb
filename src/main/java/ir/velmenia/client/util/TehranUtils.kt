package ir.velmenia.client.util

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException

/** Helpers for the clinic's locale: Tehran dates, Persian digits and Iranian phone numbers. */
object TehranUtils {
    private val tehran = ZoneId.of("Asia/Tehran")
    private const val PERSIAN_ZERO = '۰'
    private const val ARABIC_ZERO = '٠'
    private val tokenPattern = Regex("[A-Za-z0-9_-]{6,128}")

    /** The clinic's "today" is Tehran's, whatever zone the phone is set to. */
    fun todayTehranIso(): String = LocalDate.now(tehran).toString()

    fun toPersianDigits(text: String): String = buildString(text.length) {
        for (c in text) append(if (c in '0'..'9') PERSIAN_ZERO + (c - '0') else c)
    }

    fun toPersianDigits(number: Int): String = toPersianDigits(number.toString())

    /**
     * Persian and Arabic digits become ASCII, separators drop, and the +98 / 0098 / 98 forms and a
     * bare 9xxxxxxxxx become the local 09… form the server keys patients by.
     */
    fun normalizeAsciiPhone(raw: String): String {
        val digits = buildString {
            for (c in raw) {
                when (c) {
                    in '0'..'9' -> append(c)
                    in PERSIAN_ZERO..'۹' -> append('0' + (c - PERSIAN_ZERO))
                    in ARABIC_ZERO..'٩' -> append('0' + (c - ARABIC_ZERO))
                }
            }
        }
        return when {
            digits.startsWith("0098") -> "0" + digits.removePrefix("0098")
            digits.startsWith("98") && digits.length == 12 -> "0" + digits.removePrefix("98")
            digits.startsWith("9") && digits.length == 10 -> "0$digits"
            else -> digits
        }
    }

    /**
     * The server's own message (`detail` of a JSON error body) when it sent one; otherwise, as for
     * network failures, the caller's fallback.
     */
    fun parseApiError(e: Throwable, fallback: String): String {
        val body = (e as? HttpException)?.response()?.errorBody()?.string() ?: return fallback
        val obj = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return fallback
        return (obj["detail"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() } ?: fallback
    }

    /**
     * A plan's public token from a scanned QR: either the bare token or a link whose path holds
     * `/p/<token>`. Anything else gives null.
     */
    fun extractStandaloneHomeToken(raw: String): String? {
        val text = raw.trim()
        val candidate = if ("/p/" in text) {
            text.substringAfter("/p/").substringBefore('/').substringBefore('?').substringBefore('#')
        } else {
            text
        }
        return candidate.takeIf { tokenPattern.matches(it) }
    }
}
