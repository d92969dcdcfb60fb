/*
 * Holds the gamification payload as one JSON row; id defaults to 1, the only row the DAO reads.
 */
package ir.velmenia.client.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_gamification")
data class CachedGamificationEntity(
    @PrimaryKey val id: Int = 1,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "updated_at") val updatedAtEpochMs: Long
)
