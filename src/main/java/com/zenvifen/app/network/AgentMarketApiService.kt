/*
 * Retrofit endpoints resolved against the client's base URL. queryMarket pages through entries for
 * a user, with optional name and type filters that Retrofit omits when null, and addByAigcApp
 * posts a request body. Both return the raw Response so that callers check the status themselves.
 */
package com.zenvifen.app.network

import com.zenvifen.app.data.model.AddByAigcAppRequest
import com.zenvifen.app.data.model.AgentMarketListResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AgentMarketApiService {
    @GET("api/jwAigcApp/query")
    suspend fun queryMarket(
        @Query("page") page: Int,
        @Query("start") start: Int,
        @Query("limit") limit: Int,
        @Query("userId") userId: Int,
        @Query("name") name: String?,
        @Query("type") type: String?
    ): Response<AgentMarketListResponse>

    @POST("api/userConfig/addByAigcApp")
    suspend fun addByAigcApp(@Body body: AddByAigcAppRequest): Response<ResponseBody>
}
