/*
 * Decoded reply to an OTP check, carrying a status, token, expiry and optional sync data.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when the JSON omits any of these keys.
 */
@Serializable
data class ClientVerifyOtpRes(
    val status: String = "",
    val token: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    val sync: ClientSyncResponse? = null,
)
