/*
 * Declares the client's HTTP endpoints as one Retrofit interface, covering auth, friends, chats
 * and messages, attachment upload, calls, push registration, mobile releases and the user's own
 * profile. `create` builds the only implementation: an OkHttp client that logs each call and adds
 * a token header, and a Gson converter that maps bodies onto the data classes. The token and the
 * base URL come either from the auth manager's default context or from an explicit server profile.
 * Two extension functions turn an attachment's status string into "can be shown" and "is gone"
 * checks.
 */
package com.example.shum1lov.data

import com.example.shum1lov.ServerConfig
import com.google.gson.JsonElement
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path starts with "/", so Retrofit resolves it against the host of the base URL and drops
 * any path the base URL carries.
 */
interface ShumLineApi {
    @POST("/api/auth/token/")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("/api/auth/register/")
    suspend fun register(@Body request: RegisterRequest): LoginResponse

    @GET("/api/users/search/")
    suspend fun searchUsers(@Query("q") query: String): List<SearchUser>
    
    @GET("/api/friends/")
    suspend fun getFriends(): List<User>

    @GET("/api/friends/requests/incoming/")
    suspend fun getIncomingFriendRequests(): List<FriendRequest>

    @GET("/api/friends/requests/outgoing/")
    suspend fun getOutgoingFriendRequests(): List<FriendRequest>
    
    @POST("/api/friends/requests/")
    suspend fun sendFriendRequest(@Body request: FriendRequestCreateRequest): FriendRequest
    
    /**
     * Accepting returns a friendship result, while declining and cancelling only return a generic
     * acknowledgement.
     */
    @POST("/api/friends/requests/{id}/accept/")
    suspend fun acceptFriendRequest(@Path("id") requestId: Int): FriendshipActionResponse
    
    @POST("/api/friends/requests/{id}/decline/")
    suspend fun declineFriendRequest(@Path("id") requestId: Int): GenericResponse
    
    @POST("/api/friends/requests/{id}/cancel/")
    suspend fun cancelFriendRequest(@Path("id") requestId: Int): GenericResponse
    
    /**
     * Returning `Response<Unit>` means a non-2xx status does not throw; the caller must check
     * `isSuccessful` itself.
     */
    @DELETE("/api/friends/{userId}/")
    suspend fun deleteFriend(@Path("userId") userId: Int): retrofit2.Response<Unit>

    @GET("/api/chats/")
    suspend fun getChats(): List<ConversationSummary>

    @GET("/api/chats/groups/")
    suspend fun getGroups(): List<ConversationSummary>

    @POST("/api/chats/direct/")
    suspend fun createDirectChat(@Body request: DirectChatRequest): ConversationSummary

    @POST("/api/chats/saved/")
    suspend fun getOrCreateSavedChat(): ConversationSummary

    @POST("/api/chats/groups/")
    suspend fun createGroupChat(@Body request: GroupCreateRequest): ConversationSummary

    @GET("/api/chats/groups/{id}/")
    suspend fun getGroupDetails(@Path("id") groupId: Int): GroupDetailResponse

    @PATCH("/api/chats/groups/{id}/")
    suspend fun updateGroup(@Path("id") groupId: Int, @Body request: GroupUpdateRequest): GroupDetailResponse

    @POST("/api/chats/groups/{id}/members/")
    suspend fun addGroupMembers(@Path("id") groupId: Int, @Body request: GroupMembersAddRequest): GroupDetailResponse

    @DELETE("/api/chats/groups/{id}/members/{userId}/")
    suspend fun removeGroupMember(@Path("id") groupId: Int, @Path("userId") userId: Int): retrofit2.Response<Unit>

    @POST("/api/chats/groups/{id}/leave/")
    suspend fun leaveGroup(@Path("id") groupId: Int): GenericResponse

    /**
     * When `before` is null, Retrofit leaves the query parameter out, so the server returns the
     * newest page; `limit` defaults to 50.
     */
    @GET("/api/chats/{id}/messages/")
    suspend fun getChatMessages(
        @Path("id") chatId: Int,
        @Query("before") before: Int? = null,
        @Query("limit") limit: Int = 50
    ): ChatMessagesResponse

    @POST("/api/chats/{id}/messages/")
    suspend fun sendChatMessage(
        @Path("id") chatId: Int,
        @Body request: SendChatMessageRequest
    ): ChatMessage

    @PATCH("/api/chats/{chatId}/messages/{messageId}/")
    suspend fun updateChatMessage(
        @Path("chatId") chatId: Int,
        @Path("messageId") messageId: Int,
        @Body request: UpdateChatMessageRequest
    ): ChatMessage

    @DELETE("/api/chats/{chatId}/messages/{messageId}/")
    suspend fun deleteChatMessage(
        @Path("chatId") chatId: Int,
        @Path("messageId") messageId: Int
    ): GenericResponse

    @POST("/api/chats/{chatId}/messages/{messageId}/forward/")
    suspend fun forwardChatMessage(
        @Path("chatId") chatId: Int,
        @Path("messageId") messageId: Int,
        @Body request: ForwardChatMessageRequest
    ): ChatMessage

    @POST("/api/chats/{id}/read/")
    suspend fun markChatRead(
        @Path("id") chatId: Int,
        @Body request: MarkReadRequest
    ): GenericResponse

    /**
     * The returned attachment id is the one later passed to `uploadAttachment` and
     * `completeAttachment`.
     */
    @POST("/api/chat/attachments/initiate/")
    suspend fun initiateAttachment(@Body request: AttachmentInitiateRequest): AttachmentInitiateResponse

    /**
     * The caller builds the single multipart part, including its form field name and media type.
     */
    @Multipart
    @POST("/api/chat/attachments/{id}/upload/")
    suspend fun uploadAttachment(
        @Path("id") attachmentId: Int,
        @Part file: MultipartBody.Part
    ): AttachmentUploadResponse

    /**
     * The default body marks the attachment "ready", the same status that `isRenderable` accepts.
     */
    @POST("/api/chat/attachments/{id}/complete/")
    suspend fun completeAttachment(
        @Path("id") attachmentId: Int,
        @Body request: AttachmentCompleteRequest = AttachmentCompleteRequest("ready")
    ): AttachmentCompleteResponse

    @GET("/api/me/")
    suspend fun getMe(): User

    @POST("/api/calls/initiate/")
    suspend fun initiateCall(@Body request: InitiateCallRequest): CallResponse

    @POST("/api/calls/{id}/respond/")
    suspend fun respondCall(
        @Path("id") callId: Int,
        @Body request: RespondCallRequest
    ): CallResponse

    @POST("/api/calls/{id}/end/")
    suspend fun endCall(
        @Path("id") callId: Int,
        @Body request: EndCallRequest = EndCallRequest()
    ): CallResponse

    /**
     * The body is kept as raw JSON inside a `Response`, so the caller decides how to parse it, and
     * error statuses do not throw.
     */
    @GET("/api/calls/active/")
    suspend fun getActiveCalls(): retrofit2.Response<JsonElement>

    @GET("/api/calls/{id}/")
    suspend fun getCallStatus(@Path("id") callId: Int): CallSession

    @POST("/api/push/register/")
    suspend fun registerPush(@Body request: PushRegisterRequest): GenericResponse

    /**
     * These paths have no trailing slash and fall under the "/api/mobile/releases" prefix, so they
     * are sent without a token.
     */
    @GET("/api/mobile/releases/latest")
    suspend fun getLatestMobileRelease(
        @Query("platform") platform: String = "android",
        @Query("channel") channel: String = "stable"
    ): retrofit2.Response<MobileReleaseInfo>

    @GET("/api/mobile/releases")
    suspend fun getMobileReleases(
        @Query("platform") platform: String = "android",
        @Query("channel") channel: String = "stable",
        @Query("limit") limit: Int = 20
    ): retrofit2.Response<List<MobileReleaseInfo>>

    /**
     * This path also matches the release prefix, so events are posted without an Authorization
     * header.
     */
    @POST("/api/mobile/releases/events")
    suspend fun postMobileReleaseEvent(@Body request: MobileReleaseEventRequest): retrofit2.Response<Unit>

    @PATCH("/api/me/")
    suspend fun updateMe(@Body request: UpdateProfileRequest): User
    
    @Multipart
    @POST("/api/me/avatar/")
    suspend fun uploadMyAvatar(@Part file: MultipartBody.Part): User

    companion object {
        // Release endpoints are requested without an auth token
        private fun shouldSkipAuth(path: String): Boolean = path.startsWith("/api/mobile/releases")

        /**
         * With a null profile, the token and base URL come from the auth manager and its context;
         * with a profile, both come from that profile.
         */
        fun create(authManager: AuthManager, profile: ServerConfig.Profile? = null): ShumLineApi {
            val logging = HttpLoggingInterceptor()
            // BASIC logs only request and response lines. Because this interceptor runs before the
            // auth interceptor, it sees the request before the header is added.
            logging.level = HttpLoggingInterceptor.Level.BASIC

            val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()
                        // The header goes onto a copy of the request, so the original built by
                        // Retrofit is not changed.
                        val newRequest = request.newBuilder()
                        // `encodedPath` excludes the host and query, so
                        // "/api/mobile/releases/latest?platform=android" is checked as
                        // "/api/mobile/releases/latest" and skips auth.
                        val path = request.url.encodedPath
                        if (!shouldSkipAuth(path)) {
                            // The token is read on every request rather than once in `create`, so
                            // a login or logout after the API is built affects the next call.
                            val token = if (profile == null) authManager.getToken() else authManager.getToken(profile)
                            // With no stored token, as before login or register, the request goes
                            // out without an Authorization header.
                            if (token != null) {
                                newRequest.addHeader("Authorization", "Token $token")
                            }
                        }
                        return chain.proceed(newRequest.build())
                    }
                })
                .build()

            // Retrofit's `baseUrl` throws if the URL's path does not end with "/", so both
            // `apiBaseUrl` variants must return one that does.
            val baseUrl = if (profile == null) ServerConfig.apiBaseUrl(authManager.getContext()) else ServerConfig.apiBaseUrl(profile)

            // Gson matches JSON keys to property names directly, which is why the data classes use
            // snake_case names such as `first_name`.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShumLineApi::class.java)
        }
    }
}

/**
 * A null attachment gives false. A null, blank or "ready" status gives true, while "uploading"
 * gives false.
 */
fun ChatAttachment?.isRenderable(): Boolean {
    return this != null && (status.isNullOrBlank() || status == "ready")
}

/**
 * Null gives true. "uploading" makes both checks false, since it is neither renderable nor
 * unavailable.
 */
fun ChatAttachment?.isUnavailable(): Boolean {
    return this == null || status == "deleted" || status == "failed"
}
