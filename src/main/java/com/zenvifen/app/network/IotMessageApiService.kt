/*
 * Declares suspend Retrofit calls for chat-session detail, message update, session analysis, and
 * mind-map generation and lookup, plus processing-status and user-config queries. Each returns the
 * raw Response<ResponseBody> for the caller to parse. Paths are relative to the APIDomain base URL
 * passed to ApiClient, whose client also adds the auth headers.
 */
package com.zenvifen.app.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** 消息会话详情与整理（纯网络，无 DAO） */
interface IotMessageApiService {

    /**
     * sender is sent as "user" unless the caller passes another value.
     */
    @GET("api/message/wx/detail")
    suspend fun wxDetail(
        @Query("sessionId") sessionId: String,
        @Query("userId") userId: Int,
        @Query("sender") sender: String = "user",
    ): Response<ResponseBody>

    @POST("api/message/wx/updateMsg")
    suspend fun updateMsg(@Body body: RequestBody): Response<ResponseBody>

    @GET("api/message/wx/sessionAnalysis")
    suspend fun sessionAnalysis(
        @Query("sessionId") sessionId: String,
        @Query("userId") userId: Int,
    ): Response<ResponseBody>

    @GET("api/message/wx/queryProcessingStatus")
    suspend fun queryProcessingStatus(
        @Query("userId") userId: Int,
    ): Response<ResponseBody>

    /**
     * This is the same path that DeviceApiService.fetchAgentConfigs calls.
     */
    @GET("api/userConfig/query")
    suspend fun userConfigQuery(
        @Query("userId") userId: Int,
    ): Response<ResponseBody>

    @POST("api/message/wx/generateSessionMindMap")
    suspend fun generateSessionMindMap(@Body body: RequestBody): Response<ResponseBody>

    @GET("api/message/wx/sessionMindMap")
    suspend fun sessionMindMap(
        @Query("sessionId") sessionId: String,
        @Query("userId") userId: Int,
    ): Response<ResponseBody>
}
