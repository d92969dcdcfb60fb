/*
 * Request body carrying a message about one exercise item; the item id is serialized under the
 * JSON key exercise_item_id.
 */
package ir.velmenia.client.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientQuestionReq(
    @SerialName("exercise_item_id") val exerciseItemId: String,
    val message: String
)
