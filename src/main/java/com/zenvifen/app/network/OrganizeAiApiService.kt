/*
 * Declares the organize-tab Retrofit calls: a paged conversation list filtered by message type and
 * visitor, rebinding a conversation to a visitor, and adding, dismissing, updating and querying
 * visitors page by page. Bodies are either a RequestBody built by the caller or a typed request
 * model serialized by the Gson converter set up in ApiClient. Every call returns the raw
 * Response<ResponseBody>. In visitUserQuery, a null visitName is left out of the URL by Retrofit.
 */
package com.zenvifen.app.network

import com.zenvifen.app.data.model.VisitUserAddRequest
import com.zenvifen.app.data.model.VisitUserDismissRequest
import com.zenvifen.app.data.model.VisitUserUpdateRequest
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 整理 Tab 相关：Assistant / VisitUser 接口（不含 userConfig）。
 *
 * 认证与 [DeviceApiService] 相同，由 [com.zenvifen.app.network.ApiClient] 统一注入 Header。
 *
 * - Assistant：GET api/aigc/conversation/wx/page（分页，含 visitUserId）
 *   - POST api/aigc/conversation/wx/rebindVisitUser
 * - VisitUser：
 *   - GET api/visitUser/query、POST api/visitUser/add、POST api/visitUser/update、POST api/visitUser/dismiss
 */
interface OrganizeAiApiService {

    /**
     * All five query parameters are non-null, so each is always sent; page and limit are passed
     * through as given, with no defaults here.
     */
    @GET("api/aigc/conversation/wx/page")
    suspend fun wxConversationPage(
        @Query("userId") userId: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("msgType") msgType: String,
        @Query("visitUserId") visitUserId: Int,
    ): Response<ResponseBody>

    /**
     * The caller builds the RequestBody, so the caller chooses its content type and JSON fields.
     */
    @POST("api/aigc/conversation/wx/rebindVisitUser")
    suspend fun rebindVisitUser(
        @Body body: RequestBody,
    ): Response<ResponseBody>

    /**
     * 新增独立访客：POST /api/visitUser/add
     */
    @POST("api/visitUser/add")
    suspend fun visitUserAdd(
        @Body body: VisitUserAddRequest,
    ): Response<ResponseBody>

    /**
     * 放生独立访客：POST /api/visitUser/dismiss
     */
    @POST("api/visitUser/dismiss")
    suspend fun visitUserDismiss(
        @Body body: VisitUserDismissRequest,
    ): Response<ResponseBody>

    /**
     * 更新独立访客：POST /api/visitUser/update
     */
    @POST("api/visitUser/update")
    suspend fun visitUserUpdate(
        @Body body: VisitUserUpdateRequest,
    ): Response<ResponseBody>

    /**
     * 独立访客查询：GET /api/visitUser/query
     * 查询参数：userId, page, limit, visitName。
     */
    @GET("api/visitUser/query")
    suspend fun visitUserQuery(
        @Query("userId") userId: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int,
        @Query("visitName") visitName: String?,
    ): Response<ResponseBody>
}
