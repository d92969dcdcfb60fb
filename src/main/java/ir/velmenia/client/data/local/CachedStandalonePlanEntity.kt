/*
 * Caches one JSON plan payload per public token; saving the same token again replaces that row
 * instead of adding one.
 */
package ir.velmenia.client.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "standalone_plan")
data class CachedStandalonePlanEntity(
    @PrimaryKey val publicToken: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "updated_at") val updatedAtEpochMs: Long
)
