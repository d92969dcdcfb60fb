/*
 * Declares the Room database over the five cache and pending-upload tables at schema version 3,
 * and routes all access through one DAO.
 */
package ir.velmenia.client.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        CachedSyncEntity::class,
        CachedStandalonePlanEntity::class,
        CachedGamificationEntity::class,
        PendingCheckinEntity::class,
        PendingVisionSessionEntity::class
    ],
    version = 3,
    exportSchema = false
)
abstract class ClientDatabase : RoomDatabase() {
    abstract fun portalDao(): ClientPortalDao
}
