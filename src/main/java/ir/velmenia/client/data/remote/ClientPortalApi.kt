/*
 * Declares the Retrofit suspend endpoints for the client portal: a time-filtered sync, check-ins,
 * questions and vision sessions scoped to a program, plus OTP sign-in, push-token registration and
 * logout. Each call suspends until the response arrives and its body is converted into the
 * returned DTO, and a non-2xx status surfaces as a thrown HttpException.
 */
package ir.velmenia.client.data.remote

import ir.velmenia.client.data.remote.dto.ClientCheckinReq
import ir.velmenia.client.data.remote.dto.ClientCheckinRes
import ir.velmenia.client.data.remote.dto.ClientPushTokenReq
import ir.velmenia.client.data.remote.dto.ClientQuestionReq
import ir.velmenia.client.data.remote.dto.ClientQuestionRes
import ir.velmenia.client.data.remote.dto.ClientRequestOtpReq
import ir.velmenia.client.data.remote.dto.ClientRequestOtpRes
import ir.velmenia.client.data.remote.dto.ClientSyncResponse
import ir.velmenia.client.data.remote.dto.ClientVerifyOtpReq
import ir.velmenia.client.data.remote.dto.ClientVerifyOtpRes
import ir.velmenia.client.data.remote.dto.VisionSessionReq
import ir.velmenia.client.data.remote.dto.VisionSessionRes
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ClientPortalApi {
    @GET("client/sync")
    suspend fun sync(@Query("since") sinceIso: String? = null): ClientSyncResponse

    /**
     * Retrofit URL-encodes programId into the path, so an id containing a slash stays a single
     * path segment.
     */
    @POST("client/programs/{programId}/checkins")
    suspend fun submitCheckin(
        @Path("programId") programId: String,
        @Body req: ClientCheckinReq,
    ): ClientCheckinRes

    @POST("client/auth/request-otp")
    suspend fun requestOtp(@Body req: ClientRequestOtpReq): ClientRequestOtpRes

    @POST("client/auth/verify-otp")
    suspend fun verifyOtp(@Body req: ClientVerifyOtpReq): ClientVerifyOtpRes

    /**
     * This call returns no value, so success shows only as the call not throwing.
     */
    @POST("client/push-token")
    suspend fun registerPushToken(@Body req: ClientPushTokenReq)

    @POST("client/auth/logout")
    suspend fun logout()

    @POST("client/programs/{programId}/questions")
    suspend fun askQuestion(
        @Path("programId") programId: String,
        @Body req: ClientQuestionReq,
    ): ClientQuestionRes

    /**
     * Uses the same program-scoped path as check-ins and questions, and takes the same
     * VisionSessionReq as the token-based call in StandaloneHomeApi.
     */
    @POST("client/programs/{programId}/vision-sessions")
    suspend fun submitVisionSession(
        @Path("programId") programId: String,
        @Body req: VisionSessionReq,
    ): VisionSessionRes
}
