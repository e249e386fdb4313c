/*
 * Builds Retrofit instances, one per APIDomain, all sharing a single OkHttpClient. Its
 * interceptors stamp each request with the current session's userId and Authorization headers, log
 * it with the credential hidden, and pass every response to UnauthorizedSessionHandler.
 * createService goes through the per-domain cache in retrofit. clearRetrofitCache empties that
 * cache so later calls build new Retrofit objects, while the client itself is kept.
 */
package com.zenvifen.app.network

import com.zenvifen.app.data.session.UserSessionManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
        // 日志中不输出登录凭证
        redactHeader("Authorization")
    }

    /**
     * The session is read on every request, so a new login applies without rebuilding the client.
     * Authorization is set only when the session returns a non-null value.
     */
    private fun authHeaderInterceptor(): Interceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
            .header("userId", UserSessionManager.apiUserId.toString())
            .apply {
                UserSessionManager.getAuthorizationHeaderValue()?.let { authValue ->
                    header("Authorization", authValue)
                }
            }
            .build()
        chain.proceed(request)
    }

    /** 检查响应是否表示登录态失效，交给 [UnauthorizedSessionHandler] 处理 */
    private fun unauthorizedResponseInterceptor(): Interceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        UnauthorizedSessionHandler.handleUnauthorizedIfNeeded(response)
        response
    }

    /**
     * Interceptors run in the order added. Headers are set before logging, so the logged request
     * shows them. The 401 check is innermost and sees each response before logging does.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authHeaderInterceptor())
            .addInterceptor(loggingInterceptor)
            .addInterceptor(unauthorizedResponseInterceptor())
            .build()
    }

    private val retrofitCache = mutableMapOf<APIDomain, Retrofit>()

    /** 退出登录后清空缓存 */
    fun clearRetrofitCache() {
        retrofitCache.clear()
    }

    fun retrofit(domain: APIDomain): Retrofit {
        return retrofitCache.getOrPut(domain) {
            Retrofit.Builder()
                .baseUrl(domain.baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
    }

    inline fun <reified T> createService(domain: APIDomain): T {
        return retrofit(domain).create(T::class.java)
    }
}
