package ir.velmenia.client.data.repository

import android.os.Build
import ir.velmenia.client.data.local.CachedGamificationEntity
import ir.velmenia.client.data.local.CachedStandalonePlanEntity
import ir.velmenia.client.data.local.CachedSyncEntity
import ir.velmenia.client.data.local.ClientPortalDao
import ir.velmenia.client.data.local.ClientSessionStore
import ir.velmenia.client.data.local.PendingCheckinEntity
import ir.velmenia.client.data.local.PendingVisionSessionEntity
import ir.velmenia.client.data.remote.ClientPortalApi
import ir.velmenia.client.data.remote.StandaloneHomeApi
import ir.velmenia.client.data.remote.dto.ClientCheckinReq
import ir.velmenia.client.data.remote.dto.ClientExerciseQuestionDto
import ir.velmenia.client.data.remote.dto.ClientQuestionReq
import ir.velmenia.client.data.remote.dto.ClientRequestOtpReq
import ir.velmenia.client.data.remote.dto.ClientRequestOtpRes
import ir.velmenia.client.data.remote.dto.ClientSyncResponse
import ir.velmenia.client.data.remote.dto.ClientVerifyOtpReq
import ir.velmenia.client.data.remote.dto.ClientVerifyOtpRes
import ir.velmenia.client.data.remote.dto.GamificationSummaryDto
import ir.velmenia.client.data.remote.dto.StandaloneCheckinReq
import ir.velmenia.client.data.remote.dto.StandalonePublicPlanDto
import ir.velmenia.client.data.remote.dto.VisionSessionReq
import ir.velmenia.client.data.remote.dto.VisionSessionRes
import ir.velmenia.client.util.TehranUtils
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * Offline-first data access for the client portal.
 *
 * Reads are served from cached payloads and refreshed via [syncFromServer].
 * Writes (check-ins, vision sessions) are queued locally when the network is
 * unavailable, then flushed on the next sync.
 */
@Singleton
class ClientPortalRepository @Inject constructor(
    private val api: ClientPortalApi,
    private val standaloneApi: StandaloneHomeApi,
    private val dao: ClientPortalDao,
    private val store: ClientSessionStore,
    private val json: Json,
) {

    /**
     * A blank token counts as no session.
     */
    fun hasSession(): Boolean = !store.token.isNullOrBlank()

    // region Auth

    suspend fun requestOtp(rawPhone: String): Result<ClientRequestOtpRes> = runCatching {
        // The same normalization is applied in verifyOtp, so both calls send the phone in one
        // form.
        api.requestOtp(ClientRequestOtpReq(TehranUtils.normalizeAsciiPhone(rawPhone)))
    }

    suspend fun verifyOtp(rawPhone: String, code: String): Result<ClientVerifyOtpRes> = runCatching {
        val phone = TehranUtils.normalizeAsciiPhone(rawPhone)
        // trim covers an empty manufacturer or model string.
        val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val res = api.verifyOtp(
            ClientVerifyOtpReq(phone, code.trim(), device),
        )
        // A blank token stores nothing and skips caching, but it is still returned as a success.
        if (res.token.isNotBlank()) {
            store.token = res.token
            store.phone = phone
            res.sync?.let { cacheSync(it); it.gamification?.let { g -> saveCachedGamification(g) } }
        }
        res
    }

    // endregion

    // region Sync / cached reads

    suspend fun loadCachedSync(): ClientSyncResponse? {
        val entity = dao.getCachedSync() ?: return null
        // A payload that can't be decoded is treated the same as no cache.
        return runCatching { json.decodeFromString(ClientSyncResponse.serializer(), entity.payloadJson) }.getOrNull()
    }

    /** Pull the latest state from the server and refresh the cache. A network failure
     * is surfaced as `Result.failure`. */
    suspend fun syncFromServer(sinceIso: String? = null): Result<ClientSyncResponse> = runCatching {
        // Flush any queued check-ins / vision sessions before the main sync call.
        flushPendingCheckins()
        flushPendingVisionSessions()
        // The replays run before this call, so the sync response already reflects any queued
        // writes the server accepted.
        val res = api.sync(sinceIso)
        cacheSync(res)
        // Also cache the gamification block so offline launches still show the user's
        // level / XP / streak. When the server returns no gamification the local cache
        // is left untouched.
        res.gamification?.let { saveCachedGamification(it) }
        // A blank server time leaves the previous sync marker in place.
        if (res.serverTime.isNotBlank()) store.lastSyncIso = res.serverTime
        res
    }

    /**
     * Reads the last-known gamification block from the local cache. Returns the
     * default summary when nothing has been persisted yet or the payload can't be
     * decoded.
     */
    suspend fun loadCachedGamification(): GamificationSummaryDto {
        // With no row, the default summary is the base for optimistic XP grants.
        val row = dao.getCachedGamification() ?: return GamificationSummaryDto()
        return runCatching {
            json.decodeFromString(GamificationSummaryDto.serializer(), row.payloadJson)
        }.getOrNull() ?: GamificationSummaryDto()
    }

    private suspend fun saveCachedGamification(gam: GamificationSummaryDto) {
        val payload = json.encodeToString(GamificationSummaryDto.serializer(), gam)
        // Row id 1 is reused, so each save replaces the single cached summary.
        dao.saveCachedGamification(
            CachedGamificationEntity(
                1,
                payload,
                System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Post a vision-tracking session result using an **offline-first** strategy:
     *
     *  1. Try to send to the cloud. Returns the server's response when the call
     *     succeeds.
     *  2. If the cloud is unreachable, **queue** the payload locally keyed by
     *     [VisionSessionReq.clientSessionId]. Compute an optimistic local XP grant
     *     (completed set: `20` below a form quality of 50, otherwise
     *     `30 + round(formQuality * 0.2)`; partial set: `5` from a form quality of 40,
     *     otherwise `0`) and add it to the cached gamification summary.
     *  3. [syncFromServer] calls [flushPendingVisionSessions] to replay every queued
     *     payload one by one.
     *
     * Always returns a non-null [VisionSessionRes].
     */
    suspend fun submitVisionSessionOfflineFirst(
        isStandalone: Boolean,
        targetId: String, // programId for rehab_os, publicToken for standalone
        req: VisionSessionReq,
    ): VisionSessionRes {
        // 1) Live send.
        val live = runCatching {
            // Any exception, whether a network error or a server error, yields null here. The
            // request is then queued and never rethrown.
            if (isStandalone) standaloneApi.submitVisionSession(targetId, req)
            else api.submitVisionSession(targetId, req)
        }.getOrNull()

        if (live != null) {
            // Persist the server's gamification into the offline cache so subsequent
            // cached reads / optimistic adds are anchored to the real totals.
            live.gamification?.let { saveCachedGamification(it) }
            // A live result is returned without touching the pending queue.
            return live
        }

        // 2) Cloud unreachable → queue locally + optimistic local XP grant.
        dao.upsertPendingVisionSession(
            PendingVisionSessionEntity(
                req.clientSessionId,
                if (isStandalone) "standalone" else "rehab_os",
                targetId,
                json.encodeToString(VisionSessionReq.serializer(), req),
                System.currentTimeMillis(),
            ),
        )

        // A partial set earns 5 only from quality 40 upward. This grant is local only and is
        // replaced by the server's totals once the queued session is replayed.
        val localXp = if (!req.completed) {
            if (req.formQualityScore >= 40) 5 else 0
        } else if (req.formQualityScore < 50) {
            20
        } else {
            // A completed set with form quality 80 gives 30 + round(16) = 46, and with 62 it gives
            // 30 + round(12.4) = 42. Quality 49 gives the flat 20.
            30 + kotlin.math.round(req.formQualityScore * 0.2).toInt()
        }

        val current = loadCachedGamification()
        val newXp = current.totalXp + localXp
        // Level is one plus whole blocks of 150 XP, and the third field is the XP at the top of
        // that level. For example, a cached total of 120 plus a grant of 46 gives 166, which is
        // level 2 with a bound of 300.
        val newLevel = (newXp / 150).toInt() + 1
        val optimistic = current.copy(
            newXp,
            newLevel,
            newLevel * 150L,
            // Streak can't be computed offline; keep it at least 1.
            maxOf(current.currentStreak, 1),
        )
        saveCachedGamification(optimistic)

        return VisionSessionRes(
            status = "queued_offline",
            awardedXp = localXp,
            gamification = optimistic,
        )
    }

    /**
     * Replays every queued [PendingVisionSessionEntity] against the live cloud. Each
     * entry is dropped from the local queue on success; failures are left in place
     * for the next sync round. Returns the number of successfully flushed sessions.
     */
    suspend fun flushPendingVisionSessions(): Int {
        var flushed = 0
        for (pending in dao.listPendingVisionSessions()) {
            val req = runCatching {
                json.decodeFromString(VisionSessionReq.serializer(), pending.payloadJson)
            }.getOrNull() ?: run {
                // Payload corrupted — drop it.
                dao.deletePendingVisionSession(pending.clientSessionId)
                // Undecodable rows are removed without being sent or counted.
                continue
            }
            val res = runCatching {
                // Any source kind other than "standalone" is sent to the rehab_os API.
                if (pending.sourceKind == "standalone") {
                    standaloneApi.submitVisionSession(pending.targetId, req)
                } else {
                    api.submitVisionSession(pending.targetId, req)
                }
            }.getOrNull() ?: continue // transient — keep queued
            // The server's summary overwrites the optimistic cache built while offline.
            res.gamification?.let { saveCachedGamification(it) }
            dao.deletePendingVisionSession(pending.clientSessionId)
            flushed++
        }
        return flushed
    }

    /**
     * Row id 1 is reused, so each sync replaces the previous cached payload.
     */
    private suspend fun cacheSync(sync: ClientSyncResponse) {
        dao.saveCachedSync(
            CachedSyncEntity(
                1,
                json.encodeToString(ClientSyncResponse.serializer(), sync),
                System.currentTimeMillis(),
            ),
        )
    }

    // endregion

    // region Check-ins — offline first

    suspend fun submitCheckinOfflineFirst(
        programId: String,
        itemId: String,
        checkinDate: String,
        completed: Boolean,
        effortLevel: String,
    ): Boolean {
        // A blank date becomes today's Tehran date before the request and the queue key are built.
        // This lets a replay carry the same day.
        val dateToUse = if (checkinDate.isBlank()) TehranUtils.todayTehranIso() else checkinDate
        val ok = runCatching {
            api.submitCheckin(
                programId,
                ClientCheckinReq(itemId, dateToUse, completed, effortLevel),
            )
        }.isSuccess
        if (!ok) {
            // The key is made of source, program, item and date, so repeated offline check-ins for
            // the same item and day share one pending row.
            dao.upsertPendingCheckin(
                PendingCheckinEntity(
                    "rehab_os|$programId|$itemId|$dateToUse",
                    "rehab_os", programId,
                    itemId, dateToUse,
                    completed, effortLevel,
                    "",
                    System.currentTimeMillis(),
                ),
            )
        }
        // False means the check-in was queued locally, not discarded.
        return ok
    }

    suspend fun submitStandaloneCheckinOfflineFirst(
        publicToken: String,
        itemId: String,
        checkinDate: String,
        completed: Boolean,
        effortLevel: String,
    ): Boolean {
        val dateToUse = if (checkinDate.isBlank()) TehranUtils.todayTehranIso() else checkinDate
        val ok = runCatching {
            standaloneApi.submitCheckin(
                publicToken,
                StandaloneCheckinReq(itemId, dateToUse, completed, effortLevel),
            )
        }.isSuccess
        if (!ok) {
            dao.upsertPendingCheckin(
                PendingCheckinEntity(
                    "standalone|$publicToken|$itemId|$dateToUse",
                    "standalone", publicToken,
                    itemId, dateToUse,
                    completed, effortLevel,
                    "",
                    System.currentTimeMillis(),
                ),
            )
        }
        return ok
    }

    /** Replay queued check-ins. Called at the start of every sync. */
    suspend fun flushPendingCheckins(): Int {
        var flushed = 0
        for (entry in dao.listPendingCheckins()) {
            val ok = runCatching {
                if (entry.sourceKind == "standalone") {
                    standaloneApi.submitCheckin(
                        entry.targetId,
                        StandaloneCheckinReq(entry.itemId, entry.checkinDate, entry.completed, entry.effortLevel, entry.note),
                    )
                } else {
                    api.submitCheckin(
                        entry.targetId,
                        ClientCheckinReq(entry.itemId, entry.checkinDate, entry.completed, entry.effortLevel, entry.note),
                    )
                }
            }.isSuccess
            // Failed entries stay queued for the next sync. The loop keeps going past them.
            if (ok) {
                dao.deletePendingCheckin(entry.key)
                flushed++
            }
        }
        return flushed
    }

    /**
     * This counts queued vision sessions as well as check-ins.
     */
    suspend fun pendingCheckinCount(): Int =
        dao.listPendingCheckins().size + dao.listPendingVisionSessions().size

    // endregion

    // region Q&A / standalone / logout

    suspend fun askQuestion(
        programId: String,
        exerciseItemId: String,
        message: String,
    ): Result<ClientExerciseQuestionDto> = runCatching {
        // A response without a question becomes a failure.
        api.askQuestion(programId, ClientQuestionReq(exerciseItemId, message.trim())).question
            ?: error("پاسخ سرور خالی بود")
    }

    suspend fun fetchAndSaveStandalonePlan(rawQrOrToken: String): Result<StandalonePublicPlanDto> = runCatching {
        val token = TehranUtils.extractStandaloneHomeToken(rawQrOrToken)
            ?: error("کد QR یا توکن تمرین معتبر نیست")
        val plan = standaloneApi.getPublicPlan(token, TehranUtils.todayTehranIso())
        // The token is stored only after extraction and the plan fetch both succeed.
        store.addStandaloneToken(token)
        dao.saveStandalonePlan(
            CachedStandalonePlanEntity(
                token,
                json.encodeToString(StandalonePublicPlanDto.serializer(), plan),
                System.currentTimeMillis(),
            ),
        )
        plan
    }

    /**
     * Rows that fail to decode are skipped instead of failing the whole list.
     */
    suspend fun loadCachedStandalonePlans(): List<StandalonePublicPlanDto> =
        dao.listStandalonePlans().mapNotNull { entity ->
            runCatching { json.decodeFromString(StandalonePublicPlanDto.serializer(), entity.payloadJson) }.getOrNull()
        }

    suspend fun logout() {
        // A failed server logout is ignored, so local auth, the sync cache, the XP summary and the
        // account's queued writes are always cleared; queued writes for imported plans stay.
        runCatching { api.logout() }
        store.clearAuth()
        dao.clearCachedSync()
        dao.clearCachedGamification()
        dao.deletePendingCheckinsExcept("standalone")
        dao.deletePendingVisionSessionsExcept("standalone")
    }

    // endregion
}
