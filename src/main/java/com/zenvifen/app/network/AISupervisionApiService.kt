package com.zenvifen.app.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit leaves out a null chatId, so the first fetch sends no chatId. The
 * addQuestionConversation body must be serialized by the caller.
 */
interface AISupervisionApiService {

    /**
     * 拉取「AI 督学」对话消息列表，对应后端：GET /api/aigc/wx/chat/question/messages
     * @param userId 当前用户 ID
     * @param sourceMsgId 小球原消息 ID
     * @param chatId 同步后的 AI 对话会话 ID
     */
    @GET("api/aigc/wx/chat/question/messages")
    suspend fun fetchQuestionMessages(
        @Query("userId") userId: String,
        @Query("sourceMsgId") sourceMsgId: Int,
        @Query("chatId") chatId: String? = null
    ): Response<ResponseBody>

    /**
     * 将小球消息添加到 AI 对话（创建会话），对应后端：POST /api/aigc/conversation/wx/addQuestionConversation
     * @param body 请求体，形如：
     * {
     *   "userId": 10001,
     *   "sourceMsgId": 100,
     *   "chatId": "0123456789abcdef0123456789abcdef" // 可选，懒加载会话 ID
     * }
     */
    @POST("api/aigc/conversation/wx/addQuestionConversation")
    suspend fun addQuestionConversation(
        @Body body: RequestBody
    ): Response<ResponseBody>
}
