/*
 * Queues one check-in that is waiting to be sent, keyed by item_key, so an upsert with the same
 * key replaces the earlier entry. created_at sets the queue order, and source_kind lets the DAO
 * purge all entries of other kinds at once.
 */
package ir.velmenia.client.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_checkin")
data class PendingCheckinEntity(
    @PrimaryKey @ColumnInfo(name = "item_key") val key: String,
    @ColumnInfo(name = "source_kind") val sourceKind: String,
    @ColumnInfo(name = "target_id") val targetId: String,
    @ColumnInfo(name = "item_id") val itemId: String,
    @ColumnInfo(name = "checkin_date") val checkinDate: String,
    @ColumnInfo(name = "completed") val completed: Boolean,
    @ColumnInfo(name = "effort_level") val effortLevel: String,
    @ColumnInfo(name = "note") val note: String,
    @ColumnInfo(name = "created_at") val createdAtEpochMs: Long
)
