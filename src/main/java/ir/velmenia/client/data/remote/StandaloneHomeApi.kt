/*
 * Declares Retrofit endpoints for plans reached through a URL token rather than a program id:
 * fetching one day's plan, posting a check-in and posting a vision session.
 */
package ir.velmenia.client.data.remote

import ir.velmenia.client.data.remote.dto.StandaloneCheckinReq
import ir.velmenia.client.data.remote.dto.StandalonePublicPlanDto
import ir.velmenia.client.data.remote.dto.VisionSessionReq
import ir.velmenia.client.data.remote.dto.VisionSessionRes
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StandaloneHomeApi {
    @GET("public/plans/{token}")
    suspend fun getPublicPlan(
        @Path("token") token: String,
        @Query("date") dateIso: String,
    ): StandalonePublicPlanDto

    /**
     * This call returns no value, so callers learn of success only by the call not throwing.
     */
    @POST("public/plans/{token}/checkins")
    suspend fun submitCheckin(
        @Path("token") token: String,
        @Body req: StandaloneCheckinReq,
    )

    @POST("public/plans/{token}/vision-sessions")
    suspend fun submitVisionSession(
        @Path("token") token: String,
        @Body req: VisionSessionReq,
    ): VisionSessionRes
}
