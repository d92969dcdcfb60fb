/*
 * Defines a Room table row keyed by clientSessionId, holding a source kind, a target id, a JSON
 * payload kept as a string, and a creation time in epoch milliseconds.
 */
package ir.velmenia.client.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_vision_session")
data class PendingVisionSessionEntity(
    @PrimaryKey @ColumnInfo(name = "client_session_id") val clientSessionId: String,
    @ColumnInfo(name = "source_kind") val sourceKind: String,
    @ColumnInfo(name = "target_id") val targetId: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "created_at") val createdAtEpochMs: Long,
)
