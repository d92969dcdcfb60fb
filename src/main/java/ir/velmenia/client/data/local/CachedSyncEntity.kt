/*
 * Keeps the last sync payload as JSON in one row fixed at id 1, with its save time in epoch
 * milliseconds.
 */
package ir.velmenia.client.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_sync")
data class CachedSyncEntity(
    @PrimaryKey val id: Int = 1,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "updated_at") val updatedAtEpochMs: Long
)
