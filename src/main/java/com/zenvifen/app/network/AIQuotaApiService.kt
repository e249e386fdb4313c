/*
 * Retrofit endpoint that fetches a user's AI quota balance and returns the raw, unparsed response
 * body.
 */
package com.zenvifen.app.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface AIQuotaApiService {

    @GET("api/ai/quota/balance")
    suspend fun fetchQuotaBalance(
        @Query("userId") userId: String
    ): Response<ResponseBody>
}
