/*
 * Data shape for a decoded JSON reply with status, message, phone, expiry and optional codes.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode anyway; a missing expires_in becomes 120.
 */
@Serializable
data class ClientRequestOtpRes(
    val status: String = "",
    val message: String = "",
    @SerialName("expires_in") val expiresIn: Int = 120,
    @SerialName("dev_code") val devCode: String? = null,
    val phone: String = "",
    val code: String? = null,
)
