/*
 * Retrofit endpoints for AI conversation records: paging conversations and visitors, deleting,
 * rebinding a visitor, exporting, editing and regenerating an answer. Every call returns the raw
 * Response<ResponseBody>, so callers check the status and parse the body themselves. The POST and
 * PUT calls take a prebuilt okhttp3 RequestBody, so the caller picks its media type and encoding.
 */
package com.zenvifen.app.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * These are suspend functions, so they have to be called from a coroutine. Retrofit leaves out any
 * query parameter whose value is null, which lets wxPage omit appType, keyword and visitUserId.
 */
interface AIRecordApiService {

    /**
     * 获取会话分页列表
     * 对应后端：GET /api/aigc/conversation/wx/page
     */
    @GET("api/aigc/conversation/wx/page")
    suspend fun wxPage(
        @Query("userId") userId: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("msgType") msgType: String,
        @Query("appType") appType: String?,
        @Query("keyword") keyword: String?,
        @Query("visitUserId") visitUserId: Int?
    ): Response<ResponseBody>

    /**
     * 获取访客列表
     * 对应后端：GET /api/visitUser/query
     */
    @GET("api/visitUser/query")
    suspend fun visitUserQuery(
        @Query("userId") userId: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Response<ResponseBody>

    /**
     * 删除会话聊天记录
     * 对应后端：POST /api/aigc/conversation/wx/deleteChatRecord
     */
    @POST("api/aigc/conversation/wx/deleteChatRecord")
    suspend fun deleteChatRecord(@Body body: okhttp3.RequestBody): Response<ResponseBody>

    /**
     * 会话绑定/解绑访客
     * 对应后端：POST /api/aigc/conversation/wx/rebindVisitUser
     */
    @POST("api/aigc/conversation/wx/rebindVisitUser")
    suspend fun rebindVisitUser(@Body body: okhttp3.RequestBody): Response<ResponseBody>

    /**
     * 导出会话记录
     * 对应后端：GET /api/aigc/conversation/wx/export
     */
    @GET("api/aigc/conversation/wx/export")
    suspend fun exportConversation(
        @Query("conversationId") conversationId: String,
        @Query("format") format: String,
        @Query("userId") userId: Int
    ): Response<ResponseBody>

    /**
     * 编辑会话
     * 对应后端：PUT /api/aigc/conversation
     */
    @PUT("api/aigc/conversation")
    suspend fun updateConversation(@Body body: okhttp3.RequestBody): Response<ResponseBody>

    /**
     * 重置回答（重新生成）
     * 对应后端：POST /api/aigc/wx/chat/resetAnswer
     */
    @POST("api/aigc/wx/chat/resetAnswer")
    suspend fun resetAnswer(@Body body: okhttp3.RequestBody): Response<ResponseBody>
}
