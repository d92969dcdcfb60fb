package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClientPushTokenReq(
    val token: String,
)
