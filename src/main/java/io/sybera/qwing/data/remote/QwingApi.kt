/*
 * Declares the client's HTTP endpoints for a Retrofit proxy. Each suspend method maps to one
 * relative path and HTTP method, sends its @Body, @Path, @Query, @Header or @Part arguments, and
 * deserializes the declared return type. The calls cover account auth and profile, contacts and
 * blocking, messages, delivery tokens, prekeys, push registration, TURN credentials, cloud vault
 * files and call offers. Vault uploads use three calls: initVaultUpload, the PUT keyed by
 * uploadId, and completeVaultUpload.
 */
package io.sybera.qwing.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit builds the implementation at runtime. Methods with no return type resolve to Unit on
 * success, and like the rest they throw HttpException on a non-2xx status, so callers learn of
 * failure only through the exception.
 */
interface QwingApi {

    // ── Auth ──────────────────────────────────────────────────────────────────

    @POST("auth/challenge")
    suspend fun getChallenge(@Body body: ChallengeRequest): ChallengeResponse

    /**
     * Both verifyChallenge and refreshToken deserialize into VerifyResponse, so changing that type
     * changes how both replies are read.
     */
    @POST("auth/verify")
    suspend fun verifyChallenge(@Body body: VerifyRequest): VerifyResponse

    @POST("auth/refresh")
    suspend fun refreshToken(@Body body: RefreshTokenRequest): VerifyResponse

    @POST("auth/logout")
    suspend fun logout()

    @GET("auth/me")
    suspend fun getMe(): UserDto

    @GET("auth/username/check/{username}")
    suspend fun checkUsername(@Path("username") username: String): UsernameCheckResponse

    @PUT("auth/username")
    suspend fun updateUsername(@Body body: UpdateUsernameRequest): UserDto

    @PUT("auth/profile")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): UserDto

    @Multipart
    @POST("auth/avatar/upload")
    suspend fun uploadAvatarPhoto(@Part avatar: MultipartBody.Part): AvatarUploadResponse

    @DELETE("auth/avatar/photo")
    suspend fun deleteAvatarPhoto()

    @POST("auth/registration-lock")
    suspend fun setRegistrationLock(@Body body: RegLockRequest)

    @POST("auth/registration-lock/remove")
    suspend fun removeRegistrationLock(@Body body: RegLockRemoveRequest)

    @DELETE("auth/account")
    suspend fun deleteAccount()

    // ── Contacts ──────────────────────────────────────────────────────────────

    @GET("contacts")
    suspend fun getContacts(): ContactsResponse

    @GET("contacts/lookup/{hash}")
    suspend fun lookupByHash(@Path("hash") hash: String): LookupResponse

    @POST("contacts")
    suspend fun addContact(@Body body: AddContactRequest): ContactResponse

    @DELETE("contacts/{contactId}")
    suspend fun deleteContact(@Path("contactId") contactId: String)

    @GET("contacts/online/{contactId}")
    suspend fun isOnline(@Path("contactId") contactId: String): OnlineResponse

    @GET("contacts/lookup/username/{username}")
    suspend fun lookupByUsername(@Path("username") username: String): UsernameLookupResponse

    // Block / unblock / report

    @PUT("contacts/block/{contactId}")
    suspend fun blockUser(@Path("contactId") contactId: String)

    @DELETE("contacts/block/{contactId}")
    suspend fun unblockUser(@Path("contactId") contactId: String)

    @GET("contacts/blocked/{contactId}")
    suspend fun isBlocked(@Path("contactId") contactId: String): BlockedResponse

    @GET("contacts/blocked")
    suspend fun listBlocked(): BlockedListResponse

    @POST("contacts/report/{contactId}")
    suspend fun reportUser(@Path("contactId") contactId: String, @Body body: ReportBody)

    // ── Messages ──────────────────────────────────────────────────────────────

    @POST("messages/send-sealed")
    suspend fun sendSealedMessage(@Body body: SendSealedRequest): SendResponse

    /**
     * One-time bootstrap probe to a contact whose session was just built: no content, only the
     * ratchet header, so the recipients learn of the sender.
     */
    @FormUrlEncoded
    @POST("messages/send")
    suspend fun sendMessage(
        @Field("recipientIds") recipientIds: List<String>,
        @Field("encryptedContent") encryptedContent: String,
        @Field("ratchetHeader") ratchetHeader: String,
    )

    @GET("messages/pending")
    suspend fun getPendingMessages(): PendingMessagesResponse

    @POST("messages/ack")
    suspend fun ackMessages(@Body body: AckRequest)

    /**
     * Kotlin defaults fill in limit, and Retrofit drops a null query value. For example,
     * getMessageHistory("c1") requests messages/history/c1?limit=50 with no before parameter.
     */
    @GET("messages/history/{contactId}")
    suspend fun getMessageHistory(
        @Path("contactId") contactId: String,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null,
    ): HistoryResponse

    @DELETE("messages/{messageId}")
    suspend fun deleteMessage(@Path("messageId") messageId: String)

    // ── Delivery tokens ───────────────────────────────────────────────────────

    @POST("delivery-tokens/generate")
    suspend fun generateDeliveryTokens(@Body body: GenerateTokensRequest): GenerateTokensResponse

    /**
     * The delivery token travels in the X-Delivery-Token header rather than inside
     * SendSealedV2Request, and revokeDeliveryToken later addresses a token by its tokenId path
     * segment.
     */
    @POST("messages/send-sealed-v2")
    suspend fun sendSealedMessageV2(
        @Header("X-Delivery-Token") deliveryToken: String,
        @Body body: SendSealedV2Request,
    ): SendResponse

    @DELETE("delivery-tokens/{tokenId}")
    suspend fun revokeDeliveryToken(@Path("tokenId") tokenId: String)

    // ── Prekeys & key bundles ─────────────────────────────────────────────────

    @POST("keys/prekeys")
    suspend fun uploadPrekeys(@Body body: UploadPrekeysRequest)

    @GET("keys/prekey-count")
    suspend fun getPrekeyCount(): PrekeyCountResponse

    @GET("keys/bundle/{userId}")
    suspend fun getPrekeyBundle(@Path("userId") userId: String): PrekeyBundleResponse

    // ── Push token registration ───────────────────────────────────────────────

    @POST("push/register")
    suspend fun registerPushToken(@Body body: PushTokenRequest)

    /**
     * Register and unregister send the same PushTokenRequest, whose platform field is "android"
     * unless the caller sets another value.
     */
    @POST("push/unregister")
    suspend fun unregisterPushToken(@Body body: PushTokenRequest)

    // ── TURN credentials ──────────────────────────────────────────────────────

    @GET("p2p/turn-credentials")
    suspend fun getTurnCredentials(): TurnCredentialsResponse

    // ── Cloud vault ───────────────────────────────────────────────────────────

    @POST("vault/upload/init")
    suspend fun initVaultUpload(@Body body: VaultUploadInitRequest): VaultUploadInitResponse

    /**
     * The RequestBody bytes are sent unchanged, with the body's own content type, under the
     * uploadId segment; completeVaultUpload is a separate call made afterwards.
     */
    @PUT("vault/upload/{uploadId}")
    suspend fun uploadVaultFileData(@Path("uploadId") uploadId: String, @Body body: RequestBody)

    @POST("vault/upload/complete")
    suspend fun completeVaultUpload(@Body body: VaultUploadCompleteRequest)

    @GET("vault/files")
    suspend fun getVaultFiles(): VaultFilesResponse

    /**
     * This returns a VaultDownloadResponse, while downloadVaultFileData streams raw bytes from the
     * /data path for the same fileId.
     */
    @GET("vault/download/{fileId}")
    suspend fun getVaultDownloadUrl(@Path("fileId") fileId: String): VaultDownloadResponse

    @GET("vault/download/{fileId}/data")
    @Streaming
    suspend fun downloadVaultFileData(@Path("fileId") fileId: String): ResponseBody

    @DELETE("vault/{fileId}")
    suspend fun deleteVaultFile(@Path("fileId") fileId: String)

    // ── Shared cloud attachments ──────────────────────────────────────────────

    @GET("vault/shared/{fileId}/data")
    @Streaming
    suspend fun downloadSharedFileData(@Path("fileId") fileId: String): ResponseBody

    // ── Call offers ───────────────────────────────────────────────────────────

    @GET("p2p/call-offers")
    suspend fun getCallOffers(): CallOffersResponse

    /**
     * This call sits under the push/ path although it concerns calls, and it returns nothing, so
     * only success or an exception reports the outcome.
     */
    @POST("push/decline-call")
    suspend fun declineCallViaPush(@Body body: DeclineCallRequest)

}
