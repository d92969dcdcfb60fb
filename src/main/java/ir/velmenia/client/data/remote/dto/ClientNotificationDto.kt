package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClientNotificationDto(
    val id: String = "",
    val title: String = "",
    val body: String = "",
)
