package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// Authentication
// ─────────────────────────────────────────────────────────────────────────────

@Serializable
data class ClientVerifyOtpReq(
    val phone:      String,
    val code:       String,
    @SerialName("device_name")
    val deviceName: String = "Android",
)
