/*
 * Gives suspend read, write and delete access to the local caches and the pending-upload queues.
 * The sync and gamification caches are read only at id 1 and written with REPLACE, so each save
 * overwrites the earlier row. Pending check-ins and vision sessions come back oldest first and are
 * removed one at a time by key or session id.
 */
package ir.velmenia.client.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ClientPortalDao {

    /**
     * Returns null when nothing has been cached yet or the row was cleared.
     */
    @Query("SELECT * FROM cached_sync WHERE id = 1")
    suspend fun getCachedSync(): CachedSyncEntity?

    @Query("SELECT * FROM standalone_plan")
    suspend fun listStandalonePlans(): List<CachedStandalonePlanEntity>

    @Query("SELECT * FROM cached_gamification WHERE id = 1")
    suspend fun getCachedGamification(): CachedGamificationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCachedSync(entity: CachedSyncEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveStandalonePlan(entity: CachedStandalonePlanEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCachedGamification(entity: CachedGamificationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPendingCheckin(entity: PendingCheckinEntity)

    /**
     * Ordered by creation time, so callers get the oldest queued check-in first.
     */
    @Query("SELECT * FROM pending_checkin ORDER BY created_at ASC")
    suspend fun listPendingCheckins(): List<PendingCheckinEntity>

    @Query("DELETE FROM pending_checkin WHERE item_key = :key")
    suspend fun deletePendingCheckin(key: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPendingVisionSession(entity: PendingVisionSessionEntity)

    @Query("SELECT * FROM pending_vision_session ORDER BY created_at ASC")
    suspend fun listPendingVisionSessions(): List<PendingVisionSessionEntity>

    @Query("DELETE FROM pending_vision_session WHERE client_session_id = :clientSessionId")
    suspend fun deletePendingVisionSession(clientSessionId: String)

    @Query("DELETE FROM cached_sync")
    suspend fun clearCachedSync()

    @Query("DELETE FROM cached_gamification")
    suspend fun clearCachedGamification()

    /**
     * Drops every queued check-in whose source kind differs from keptKind; rows with the kept kind
     * stay.
     */
    @Query("DELETE FROM pending_checkin WHERE source_kind != :keptKind")
    suspend fun deletePendingCheckinsExcept(keptKind: String)

    /**
     * Does the same purge for vision sessions, keeping only rows whose source kind equals
     * keptKind.
     */
    @Query("DELETE FROM pending_vision_session WHERE source_kind != :keptKind")
    suspend fun deletePendingVisionSessionsExcept(keptKind: String)
}
