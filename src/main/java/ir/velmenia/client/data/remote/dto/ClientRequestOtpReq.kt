/*
 * Request body holding a single phone string, serialized under the JSON key phone.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ClientRequestOtpReq(val phone: String)
